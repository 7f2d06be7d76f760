/*
 * Realm-stored podcast episode; podcastURL is the key getSelectedPodcast looks up, and playlistId
 * links the episode to a PodcastPlaylist.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {

    private String podcastId;
    /**
     * Written only through the setter and read by Realm queries on the field name "playlistId", so
     * renaming the field breaks those queries.
     */
    private String playlistId;
    private String title;
    private String podcastURL;

    public String getPodcastId() {

        return podcastId;
    }

    public void setPodcastId(String podcastId) {

        this.podcastId = podcastId;
    }

    public void setPlaylistId(String playlistId) {

        this.playlistId = playlistId;
    }

    public String getTitle() {

        return title;
    }

    public void setTitle(String title) {

        this.title = title;
    }

    public String getPodcastURL() {

        return podcastURL;
    }

    public void setPodcastURL(String podcastURL) {

        this.podcastURL = podcastURL;
    }
}
