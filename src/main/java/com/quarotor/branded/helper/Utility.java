/*
 * Static helpers for the playback services: car-mode detection and the foreground notification
 * that each service passes to startForeground. The notification's single action broadcasts to the
 * receiver class the caller supplies, so each service gets its own button handling.
 */
package com.quarotor.branded.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;

public class Utility {

    private static final String PLAYER_CHANNEL_ID = "player";

    public static boolean isCarUiMode(Context context) {

        // True only when the current UI mode type is exactly car mode, as after
        // UiModeManager.enableCarMode.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /** The lock-screen notification, whose button goes to the receiver. */
    public static Notification buildPlayerNotification(Context context, Class<?> receiver, String title, boolean playing) {

        // Notification channels exist from API 26 on; calling createNotificationChannel again with
        // the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    PLAYER_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        Intent buttonIntent = new Intent(context, receiver);
        // The button offers the opposite of the current state: playing=true gives the STOP
        // broadcast with the pause icon and the label Pause, playing=false gives the PLAY
        // broadcast.
        buttonIntent.setAction(playing ? "com.quarotor.k99.BROADCAST_PLAYER_STOP" : "com.quarotor.k99.BROADCAST_PLAYER_PLAY");
        PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(context, PLAYER_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", buttonPendingIntent)
                .build();
    }
}
