/*
 * Logs Firebase Analytics events for the two players: a streaming_player event with action and
 * source, and podcast and podcast_player events that add the podcast's id and title through
 * podcastBundle. Each call looks up FirebaseAnalytics for the given context when it logs.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    public static Analytics getInstance(Context context) {

        if (instance == null) {

            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {

        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String source, Context context) {

        Bundle bundle = podcastBundle(podcast, source);
        bundle.putString("action", action);
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {

        Bundle bundle = podcastBundle(podcast, source);
        // The logged value is the enum constant's name, e.g. AUDIO_PAUSE, so renaming a constant
        // changes what is logged.
        bundle.putString("event", event.name());
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", bundle);
    }

    /**
     * Dereferences podcast, so callers must pass a non-null podcast; the tests expect these events
     * only once a podcast is selected.
     */
    private Bundle podcastBundle(Podcast podcast, String source) {

        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        bundle.putString("podcast_id", podcast.getPodcastId());
        bundle.putString("podcast_title", podcast.getTitle());
        return bundle;
    }
}
