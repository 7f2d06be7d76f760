/*
 * Drives AndroidAutoService as a car would, by calling the framework media session's callback stub
 * directly. The tests check the browse tree, the queued service commands, the session's playback
 * state and the analytics. Started services are only queued, never run, so tests set the playing
 * flags themselves wherever a command depends on them.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.Fixtures.analytics;
import static com.quarotor.branded.Fixtures.children;
import static com.quarotor.branded.Fixtures.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    private final BrandedApplication app = BrandedApplication.getContext();
    /**
     * Creating the service sets the application's media session, which the car field below reads,
     * so the order of the fields matters.
     */
    private final AndroidAutoService service = Robolectric.setupService(AndroidAutoService.class);
    /**
     * mCbStub is the framework session's callback stub; calls on it behave like a controller such
     * as the car.
     */
    private final ISessionCallback car = ReflectionHelpers.getField(app.getmSession().getMediaSession(), "mCbStub");

    private int playbackState() {

        return app.getmSession().getController().getPlaybackState().getState();
    }

    private void pressKey(int action, int keyCode) throws Exception {

        // Goes through the session's media button handling, as a hardware key or a car button
        // would.
        car.onMediaButtonFromController("car", 0, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
    }

    @Test
    public void browsesRootPlaylistsByTitleAndTheirPodcasts() {

        MediaBrowserCompat browser = Fixtures.connect(service);
        // With no playlists stored, the root holds only Listen Live; the Podcasts folder appears
        // once playlists exist.
        assertEquals(List.of("listenLiveMediaId Listen Live playable"), children(browser, browser.getRoot()));

        Fixtures.storePlaylist("l2", "Sports");
        Fixtures.storePlaylist("l1", "News");
        Fixtures.storePodcast("p1", "l1", "Morning News");
        Fixtures.storePodcast("p2", "l2", "Match Day");
        assertEquals(List.of("listenLiveMediaId Listen Live playable", "podcastsMediaId Podcasts browsable"), children(browser, browser.getRoot()));
        // Playlists are listed by title, News before Sports, although l2 was stored first.
        assertEquals(List.of("l1 News browsable", "l2 Sports browsable"), children(browser, "podcastsMediaId"));
        assertEquals(List.of("p2 Match Day playable"), children(browser, "l2"));
        assertEquals(List.of(), children(browser, "unknown"));
    }

    @Test
    public void playsListenLiveOrAPodcastByMediaId() throws Exception {

        Fixtures.storePodcast("p1", "l1", "Morning News");
        car.onPlayFromMediaId("car", 0, 0, "listenLiveMediaId", null);
        assertEquals("StreamService PLAY", nextStarted());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());

        car.onPlayFromMediaId("car", 0, 0, "p1", null);
        // A podcast id starts PLAY_REMOTE, and that podcast becomes the application's selection.
        assertEquals("PodcastService PLAY_REMOTE", nextStarted());
        assertEquals("Morning News", app.getSelectedPodcast().getTitle());

        car.onPlayFromMediaId("car", 0, 0, "unknown", null);
        assertNull(nextStarted());
    }

    @Test
    public void transportControlsFollowTheCurrentPlayerAndTrackOnlyInCarMode() throws Exception {

        car.onPlay("car", 0, 0);
        assertEquals("StreamService PLAY", nextStarted());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());
        car.onPause("car", 0, 0);
        // The stream flag is still false because nothing ran StreamService, so the pause starts
        // nothing, though the session reports STATE_STOPPED.
        assertNull(nextStarted());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, playbackState());
        // Nothing is logged outside car mode.
        assertEquals(List.of(), analytics());

        ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        app.setPlaying(true);
        car.onStop("car", 0, 0);
        assertEquals("StreamService STOP", nextStarted());
        // In car mode the stop is logged with source android auto.
        assertEquals(List.of("streaming_player Bundle[{action=pause, source=android auto}]"), analytics());

        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        // With podcasts current, a search starts a podcast PLAY.
        car.onPlayFromSearch("car", 0, 0, "news", null);
        assertEquals("PodcastService PLAY", nextStarted());
        app.setPodcastPlaying(true);
        car.onPause("car", 0, 0);
        assertEquals("PodcastService STOP", nextStarted());
    }

    @Test
    public void jumpActionsGoToPodcastService() throws Exception {

        car.onCustomAction("car", 0, 0, AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        car.onCustomAction("car", 0, 0, AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        car.onCustomAction("car", 0, 0, "shuffle", null);
        assertEquals("PodcastService FORWARD", nextStarted());
        assertEquals("PodcastService BACKWARD", nextStarted());
        // An unknown custom action starts nothing; nextStarted reads the queue in order.
        assertNull(nextStarted());
    }

    @Test
    public void mediaButtonsToggleResumeAndStopOnKeyDownOnly() throws Exception {

        // Play/pause toggles on the stream flag, so false gives PLAY, and key presses are logged
        // with source lock screen.
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("StreamService PLAY", nextStarted());
        assertEquals(List.of("streaming_player Bundle[{action=play, source=lock screen}]"), analytics());

        app.setPlaying(true);
        // Key-up events are ignored.
        pressKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertNull(nextStarted());
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("StreamService STOP", nextStarted());
        assertEquals(List.of("streaming_player Bundle[{action=pause, source=lock screen}]"), analytics());

        // Explicit PLAY, PAUSE and STOP keys ignore the flag: with the stream flag still true,
        // PLAY still starts a PLAY, and PAUSE and STOP both give STOP.
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals("StreamService PLAY", nextStarted());
        assertEquals("StreamService STOP", nextStarted());
        assertEquals("StreamService STOP", nextStarted());

        app.setPlaying(false);
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        app.setPodcastPlaying(true);
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The toggle follows the current player, so a playing podcast gives PodcastService STOP.
        assertEquals("PodcastService STOP", nextStarted());
    }
}
