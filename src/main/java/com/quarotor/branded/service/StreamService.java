/*
 * Foreground service for the live stream. PLAY marks the live player as current and playing, and
 * if no player exists it builds and prepares a MediaPlayer on the stream_url resource, starting it
 * once prepared. STOP releases the player and clears the flag, and any other action only refreshes
 * the notification.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the live stream. Every command ends in startForeground, as startForegroundService requires.
 */
public class StreamService extends Service {

    private static final int NOTIFICATION_ID = 1;

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        BrandedApplication application = BrandedApplication.getContext();

        if ("com.quarotor.k99.ACTION_PLAYER_PLAY".equals(intent.getAction())) {

            application.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
            application.setPlaying(true);
            // A repeated PLAY while a player exists keeps the current connection instead of
            // opening a second one.
            if (mediaPlayer == null) {

                mediaPlayer = new MediaPlayer();
                try {

                    mediaPlayer.setDataSource(getString(R.string.stream_url));
                    mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else if ("com.quarotor.k99.ACTION_PLAYER_STOP".equals(intent.getAction())) {

            if (mediaPlayer != null) {

                mediaPlayer.release();
                // Nulling the field makes the next PLAY build a fresh player, since a released
                // MediaPlayer can't be reused.
                mediaPlayer = null;
            }
            application.setPlaying(false);
        }

        // After STOP, isPlaying is false, so the button offers PLAY.
        startForeground(NOTIFICATION_ID, Utility.buildPlayerNotification(this,
                NotificationPlayerBroadcastReceiver.class, getString(R.string.app_name), application.isPlaying()));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
}
