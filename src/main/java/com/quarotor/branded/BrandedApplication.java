/*
 * Process-wide player state: onCreate stores the instance in a static field and initializes Realm,
 * and the playback services and session code read and write the flags through getContext().
 * currentPlayer tells which player a command is for, the live stream or podcasts, while playing
 * and podcastPlaying track each of the two separately.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/** Holds the player state that the services share. */
public class BrandedApplication extends Application {

    public enum PlayerType { LISTENLIVE, PODCASTS }

    /**
     * Set only in onCreate, so getContext() returns null before the application has been created.
     */
    private static BrandedApplication context;

    private PlayerType currentPlayer = PlayerType.LISTENLIVE;
    private boolean playing;
    private boolean podcastPlaying;
    /**
     * Null until someone sets it; the tests reach the session through this getter once
     * AndroidAutoService has been created.
     */
    private MediaSessionCompat mSession;
    /**
     * Key for getSelectedPodcast, matched against Podcast.podcastURL.
     */
    private String selectedPodcastURL;

    @Override
    public void onCreate() {

        super.onCreate();
        context = this;
        Realm.init(this);
    }

    public static BrandedApplication getContext() {

        return context;
    }

    public PlayerType getCurrentPlayer() {

        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {

        this.currentPlayer = currentPlayer;
    }

    public boolean isPlaying() {

        return playing;
    }

    public void setPlaying(boolean playing) {

        this.playing = playing;
    }

    public boolean isPodcastPlaying() {

        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {

        this.podcastPlaying = podcastPlaying;
    }

    public MediaSessionCompat getmSession() {

        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {

        this.mSession = mSession;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {

        this.selectedPodcastURL = selectedPodcastURL;
    }

    /** Leaves the Realm instance open, so the returned object stays valid. */
    public Podcast getSelectedPodcast() {

        // With no URL selected there is no podcast, and Realm is not queried.
        if (selectedPodcastURL == null) {

            return null;
        }
        // Returns the first stored podcast with that URL, or null when none matches.
        return Realm.getDefaultInstance().where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
    }
}
