/*
 * Runs StreamService and PodcastService for real against shadow media players. Each command goes
 * through onStartCommand and the main looper is idled so that preparation and listeners run. The
 * test then inspects the service's private mediaPlayer, the shared application flags and the
 * foreground notification's button.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.Fixtures.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.Fixtures;
import com.quarotor.branded.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServicesTest {

    private final BrandedApplication app = BrandedApplication.getContext();

    /** Runs the command; returns the service's player. */
    private MediaPlayer command(ServiceController<? extends Service> controller, String action) {

        controller.withIntent(new Intent(app, controller.get().getClass()).setAction("com.quarotor.k99.ACTION_PLAYER_" + action)).startCommand(0, 1);
        Fixtures.idle();
        // Read by reflection; null after StreamService has handled STOP.
        return ReflectionHelpers.getField(controller.get(), "mediaPlayer");
    }

    /** The foreground notification's title, and the receiver and action of its button. */
    private String notification(Service service) {

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent button = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // substring(17) drops the 17-character com.quarotor.k99. prefix, leaving e.g.
        // BROADCAST_PLAYER_STOP; the class name is relative to the package, e.g.
        // .receiver.NotificationPlayerBroadcastReceiver.
        return notification.extras.getString(Notification.EXTRA_TITLE) + " " + button.getComponent().getShortClassName() + " " + button.getAction().substring(17);
    }

    @Test
    public void streamPlaysInTheForegroundUntilItsNotificationStopsIt() throws Exception {

        String url = app.getString(R.string.stream_url);
        // Registered so the shadow player can prepare the stream URL.
        Fixtures.addMedia(url);
        ServiceController<StreamService> controller = Robolectric.buildService(StreamService.class).create();

        MediaPlayer player = command(controller, "PLAY");
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(app.isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());
        assertEquals("K99 .receiver.NotificationPlayerBroadcastReceiver BROADCAST_PLAYER_STOP", notification(controller.get()));

        // Sending the button's broadcast only queues the STOP command; the test runs that command
        // itself below.
        shadowOf(controller.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        assertEquals("StreamService STOP", nextStarted());
        command(controller, "STOP");
        // The player taken before STOP has been released, so the shadow reports END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(app.isPlaying());
        assertEquals("K99 .receiver.NotificationPlayerBroadcastReceiver BROADCAST_PLAYER_PLAY", notification(controller.get()));
    }

    @Test
    public void podcastPlaysPausesResumesAndJumps() {

        app.setSelectedPodcastURL(Fixtures.storePodcast("p1", "l1", "Morning Show").getPodcastURL());
        ServiceController<PodcastService> controller = Robolectric.buildService(PodcastService.class).create();

        MediaPlayer player = command(controller, "PLAY");
        assertEquals(DataSource.toDataSource(app.getSelectedPodcast().getPodcastURL()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(app.isPodcastPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        assertEquals("Morning Show .receiver.NotificationPodcastPlayerBroadcastReceiver BROADCAST_PLAYER_STOP", notification(controller.get()));

        // Ten seconds on the looper clock move the playing shadow to 10000 ms, the base for the
        // jumps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        command(controller, "FORWARD");
        // 10000 + 30000 = 40000, and the backward jump then returns to 10000.
        assertEquals(40000, player.getCurrentPosition());
        command(controller, "BACKWARD");
        command(controller, "STOP");
        assertFalse(player.isPlaying());
        assertFalse(app.isPodcastPlaying());
        // With a player already present, PLAY resumes the paused one instead of reloading, so the
        // position stays 10000.
        command(controller, "PLAY");
        assertTrue(player.isPlaying());
        assertEquals(10000, player.getCurrentPosition());

        // The shadow clamps a finished seek at 0, so the jump back is read while it is pending.
        shadowOf(player).setSeekDelay(1);
        command(controller, "BACKWARD");
        // From 10000, 10000 - 30000 = -20000 is raised to 0 by PodcastService.jump.
        assertEquals(0, shadowOf(player).getPendingSeek());

        // PLAY_REMOTE always builds a new player from the start, so the returned player is a fresh
        // one at position 0.
        MediaPlayer restarted = command(controller, "PLAY_REMOTE");
        assertTrue(restarted.isPlaying());
        assertEquals(0, restarted.getCurrentPosition());
    }
}
