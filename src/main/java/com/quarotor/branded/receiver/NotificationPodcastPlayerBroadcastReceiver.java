/*
 * Handles the same stop and play broadcast actions as the streaming receiver, but routes them to
 * PodcastService instead. It acts only when BrandedApplication reports a selected podcast; when it
 * reports none, the broadcast is dropped with no command and no analytics. Each accepted broadcast
 * sends one service intent and logs two events. The first is a podcast event named "pause" or
 * "play" with a null third argument. The second is a podcast-player event (AUDIO_PAUSE or
 * AUDIO_PLAYBACK) with the source "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (context == null || intent == null) {

            return;
        }

        if (intent.getAction().equals("com.quarotor.k99.BROADCAST_PLAYER_STOP")) {

            // The selected podcast is checked before starting the service, so PodcastService is
            // never told to stop when no podcast is selected.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {

                Intent stopIntent = new Intent(context, PodcastService.class);
                stopIntent.setAction("com.quarotor.k99.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, stopIntent);

                // The selected podcast is read again from BrandedApplication for each analytics
                // call rather than kept in a local, so both events get whatever the application
                // holds at that moment.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }

        } else if (intent.getAction().equals("com.quarotor.k99.BROADCAST_PLAYER_PLAY")) {

            // The play path uses the same guard, so play does nothing until some other code has
            // chosen a podcast.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {

                Intent playIntent = new Intent(context, PodcastService.class);
                playIntent.setAction("com.quarotor.k99.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playIntent);

                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
