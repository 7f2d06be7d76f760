/*
 * Foreground service for podcast playback, driven by action intents: PLAY_REMOTE loads the
 * application's selected podcast afresh, PLAY loads it only when no player exists and otherwise
 * resumes, STOP pauses, and FORWARD and BACKWARD seek by 30 seconds. Loading goes through play(),
 * whose asynchronous preparation sets prepared, and the shared podcastPlaying flag decides whether
 * playback starts once the player is prepared. The static helpers build Android Auto browse items
 * from Realm and close the Realm they are handed.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.List;

/**
 * Plays the selected podcast. Every command ends in startForeground, as startForegroundService
 * requires.
 */
public class PodcastService extends Service {

    /**
     * Differs from StreamService's id 1, so the two foreground notifications are separate.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final int JUMP_MILLISECONDS = 30000;

    private MediaPlayer mediaPlayer;
    /**
     * False from play() until the prepared listener runs; start and seekTo are called only while
     * it is true.
     */
    private boolean prepared;
    private Podcast podcast;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        BrandedApplication application = BrandedApplication.getContext();
        String action = intent.getAction();

        if ("com.quarotor.k99.ACTION_PLAYER_PLAY_REMOTE".equals(action)
                || ("com.quarotor.k99.ACTION_PLAYER_PLAY".equals(action) && mediaPlayer == null)) {

            play(application.getSelectedPodcast());

        } else if ("com.quarotor.k99.ACTION_PLAYER_PLAY".equals(action)) {

            // Resume path: if the player is still preparing, setting podcastPlaying lets the
            // prepared listener start it instead.
            application.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
            application.setPodcastPlaying(true);
            if (prepared) {

                mediaPlayer.start();
            }

        } else if ("com.quarotor.k99.ACTION_PLAYER_STOP".equals(action)) {

            // The flag is cleared first so that a preparation still in progress does not start
            // playback; pause keeps the position for a later PLAY.
            application.setPodcastPlaying(false);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                mediaPlayer.pause();
            }

        } else if ("com.quarotor.k99.ACTION_PLAYER_FORWARD".equals(action)) {

            jump(JUMP_MILLISECONDS);

        } else if ("com.quarotor.k99.ACTION_PLAYER_BACKWARD".equals(action)) {

            jump(-JUMP_MILLISECONDS);
        }

        // The button follows podcastPlaying, so after STOP it offers PLAY; before any podcast has
        // loaded, the title falls back to the app name.
        startForeground(NOTIFICATION_ID, Utility.buildPlayerNotification(this, NotificationPodcastPlayerBroadcastReceiver.class,
                podcast == null ? getString(R.string.app_name) : podcast.getTitle(), application.isPodcastPlaying()));
        return START_NOT_STICKY;
    }

    /** Plays the podcast's URL from its start, replacing whatever was loaded. */
    private void play(Podcast selectedPodcast) {

        if (selectedPodcast == null) {

            // When nothing is selected, the current player and podcast stay as they are.
            return;
        }

        if (mediaPlayer != null) {

            // Releases the previous player so that only one MediaPlayer is held; its position is
            // not carried over.
            mediaPlayer.release();
        }
        podcast = selectedPodcast;
        prepared = false;
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        BrandedApplication.getContext().setPodcastPlaying(true);

        mediaPlayer = new MediaPlayer();
        try {

            mediaPlayer.setDataSource(podcast.getPodcastURL());
            mediaPlayer.setOnPreparedListener(player -> {

                prepared = true;
                if (BrandedApplication.getContext().isPodcastPlaying()) {

                    player.start();
                }
            });
            // Returns at once; the player is prepared, and playback starts, only when the listener
            // runs.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void jump(int milliseconds) {

        if (prepared) {

            // Only the lower end is bounded: from 10000 ms a backward jump gives max(0, -20000) =
            // 0, and a forward jump gives 40000.
            mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() + milliseconds));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                        RealmResults<PodcastPlaylist> podcastPlaylists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {

        for (PodcastPlaylist podcastPlaylist : podcastPlaylists) {

            mediaItems.add(mediaItem(podcastPlaylist.getPlaylistId(), podcastPlaylist.getTitle(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        // The results have already been read into MediaItems, because Realm results can't be used
        // once their Realm is closed.
        realm.close();
        result.sendResult(mediaItems);
    }

    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                       String parentId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {

        // A parent id that matches no podcast sends an empty list.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {

            mediaItems.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    private static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, int flags) {

        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(), flags);
    }
}
