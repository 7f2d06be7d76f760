/*
 * Converts the notification's stop and play broadcasts into stop and play commands for
 * StreamService, and logs each one as a streaming-player event with the source "lock screen". Any
 * other action falls through both branches and does nothing.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // With no context, the service cannot be started and analytics has no instance to use, so
        // the receiver returns before reading the action.
        if (context == null || intent == null) {

            return;
        }

        if (intent.getAction().equals("com.quarotor.k99.BROADCAST_PLAYER_STOP")) {

            Intent stopIntent = new Intent(context, StreamService.class);
            stopIntent.setAction("com.quarotor.k99.ACTION_PLAYER_STOP");
            // ContextCompat picks startForegroundService or startService depending on the platform
            // level, so the same call works on every API level the app runs on.
            ContextCompat.startForegroundService(context, stopIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);

        } else if (intent.getAction().equals("com.quarotor.k99.BROADCAST_PLAYER_PLAY")) {

            Intent playIntent = new Intent(context, StreamService.class);
            playIntent.setAction("com.quarotor.k99.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, playIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
