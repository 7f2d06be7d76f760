/*
 * Checks the two lock-screen notification receivers by sending their PLAY and STOP broadcasts
 * directly. Each check compares one string holding the service command the receiver queued and the
 * analytics it logged. The podcast receiver acts only once a selected podcast exists in Realm.
 */
package com.quarotor.branded.receiver;

import static com.quarotor.branded.Fixtures.analytics;
import static com.quarotor.branded.Fixtures.nextStarted;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest {

    /** Sends the button's broadcast; returns the service command started and the events logged. */
    private String press(String button, Class<?> receiver) {

        BrandedApplication app = BrandedApplication.getContext();
        app.sendBroadcast(new Intent("com.quarotor.k99.BROADCAST_PLAYER_" + button).setClass(app, receiver));
        // nextStarted and analytics both idle first, so the broadcast has been delivered before
        // either is read; a receiver that started nothing yields "null".
        return nextStarted() + " " + analytics();
    }

    @Test
    public void streamButtonsStartStreamServiceAndTrackLockScreen() {

        assertEquals("StreamService PLAY [streaming_player Bundle[{action=play, source=lock screen}]]",
                press("PLAY", NotificationPlayerBroadcastReceiver.class));
        assertEquals("StreamService STOP [streaming_player Bundle[{action=pause, source=lock screen}]]",
                press("STOP", NotificationPlayerBroadcastReceiver.class));
    }

    @Test
    public void podcastButtonsNeedASelectedPodcast() {

        // Both buttons do nothing here because no podcast URL has been selected.
        assertEquals("null []", press("PLAY", NotificationPodcastPlayerBroadcastReceiver.class));
        assertEquals("null []", press("STOP", NotificationPodcastPlayerBroadcastReceiver.class));

        BrandedApplication.getContext().setSelectedPodcastURL(Fixtures.storePodcast("p1", "l1", "Morning Show").getPodcastURL());
        // The expected strings follow Bundle's own key order, not the order podcastBundle puts the
        // keys in; the podcast event carries source=null while podcast_player carries lock screen.
        assertEquals("PodcastService PLAY [podcast Bundle[{action=play, podcast_title=Morning Show, source=null, podcast_id=p1}], "
                        + "podcast_player Bundle[{podcast_title=Morning Show, source=lock screen, podcast_id=p1, event=AUDIO_PLAYBACK}]]",
                press("PLAY", NotificationPodcastPlayerBroadcastReceiver.class));
        assertEquals("PodcastService STOP [podcast Bundle[{action=pause, podcast_title=Morning Show, source=null, podcast_id=p1}], "
                        + "podcast_player Bundle[{podcast_title=Morning Show, source=lock screen, podcast_id=p1, event=AUDIO_PAUSE}]]",
                press("STOP", NotificationPodcastPlayerBroadcastReceiver.class));
    }
}
