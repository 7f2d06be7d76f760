/*
 * Realm-stored playlist whose playlistId is the parent id that browsing matches against
 * Podcast.playlistId, and whose title labels the browsable item.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class PodcastPlaylist extends RealmObject {

    private String playlistId;
    private String title;

    public String getPlaylistId() {

        return playlistId;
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
}
