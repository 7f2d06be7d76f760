/*
 * Publishes the app's media to media-browser clients such as Android Auto and turns their
 * transport commands into intents for StreamService or PodcastService. The browse tree starts at
 * ROOT_MEDIA_ID, which holds a playable "Listen Live" item and, when Realm holds at least one
 * podcast playlist, a browsable "Podcasts" node; the deeper levels are built by static helpers on
 * PodcastService. Commands arriving through the session callback are routed by the current player
 * type kept in BrandedApplication. After routing, the session's playback state is set to playing
 * or stopped without waiting for the service. The MediaSessionCompat itself is stored in
 * BrandedApplication, so the first instance creates it and later instances reuse it.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Set in setupMediaSession during onCreate; toggleMediaPlaybackState dereferences it, so no
     * playback command should run before onCreate.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;
    private MediaSessionCompat.Callback mMediaSessionCallback;
    private MediaSessionCompat.Token mSessionToken;

    /**
     * The media IDs clients send back: the root, the live stream item and the podcasts node. Any
     * other ID is treated as a podcast or playlist ID.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";

    /**
     * Custom action names the session callback compares against; both are forwarded only to
     * PodcastService.
     */
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";

    /**
     * The constructor only builds the callback. It is attached to the session later, in
     * setupMediaSession, because the session does not exist yet here.
     */
    public AndroidAutoService() {

        mMediaSessionCallback = new MediaSessionCompat.Callback() {

            @Override
            public void onPlay() {

                super.onPlay();
                System.out.println("PLAY");
                // Resumes whichever player is current, not necessarily the one that was last shown
                // in the car.
                resumeAndroidAuto();

                // Analytics is recorded only in car UI mode, and always as a streaming-player
                // event, even when the current player is the podcast player.
                if (Utility.isCarUiMode(AndroidAutoService.this))
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }

            @Override
            public void onPause() {

                super.onPause();
                System.out.println("PAUSE");
                stopAndroidAuto();

                if (Utility.isCarUiMode(AndroidAutoService.this))
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }

            @Override
            public void onStop() {

                super.onStop();
                System.out.println("STOP");
                // Stop is handled exactly like pause; both stop the current player and report
                // "pause".
                stopAndroidAuto();

                if (Utility.isCarUiMode(AndroidAutoService.this))
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {

                super.onPlayFromMediaId(mediaId, extras);
                System.out.println("PLAY FROM MEDIA ID: " + mediaId);
                // For example, the ID "listenLiveMediaId" starts the stream, while a podcast ID
                // starts that podcast if Realm holds it.
                playAndroidAuto(mediaId);

                if (Utility.isCarUiMode(AndroidAutoService.this))
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {

                super.onPlayFromSearch(query, extras);
                System.out.println("PLAY FROM SEARCH");
                // The search query and extras are ignored; a voice "play" simply resumes the
                // current player.
                resumeAndroidAuto();

                if (Utility.isCarUiMode(AndroidAutoService.this))
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {

                super.onCustomAction(action, extras);
                // Any action other than the two known names falls through silently. Both known
                // actions go to PodcastService even while the live stream is the current player.
                if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {

                    Intent skip30SecondsBackIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    skip30SecondsBackIntent.setAction("com.quarotor.k99.ACTION_PLAYER_BACKWARD");
                    ContextCompat.startForegroundService(AndroidAutoService.this, skip30SecondsBackIntent);

                } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {

                    Intent skip30SecondsForwardIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    skip30SecondsForwardIntent.setAction("com.quarotor.k99.ACTION_PLAYER_FORWARD");
                    ContextCompat.startForegroundService(AndroidAutoService.this, skip30SecondsForwardIntent);
                }
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

                // Returns true only for a key-down of play/pause, play, stop or pause. A missing
                // session, a non-media-button intent, a missing key event, a key-up or any other
                // key returns false, so the event is left unhandled.
                if (mSession != null) {

                    String intentAction = mediaButtonEvent.getAction();
                    if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {

                        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (event == null) {

                            return false;
                        }

                        int action = event.getAction();
                        // Each button press arrives as a down event and an up event; acting only
                        // on the down event keeps one press from toggling twice.
                        if (action == KeyEvent.ACTION_DOWN) {

                            int keyCode = event.getKeyCode();
                            switch (keyCode) {

                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    // Toggles on the current player's playing state. Unlike the
                                    // callbacks above, this is tracked with source "lock screen"
                                    // and without the car mode check.
                                    if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS ? BrandedApplication.getContext().isPodcastPlaying() : BrandedApplication.getContext().isPlaying()) {

                                        stopAndroidAuto();
                                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);

                                    } else {

                                        resumeAndroidAuto();
                                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                                    }
                                    return true;
                                // Unlike the play/pause toggle, the dedicated play, stop and pause
                                // keys record no analytics.
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    resumeAndroidAuto();
                                    return true;
                                case KeyEvent.KEYCODE_MEDIA_STOP:
                                    stopAndroidAuto();
                                    return true;
                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    stopAndroidAuto();
                                    return true;
                            }
                        }
                    }
                }
                return false;
            }
        };
    }

    @Override
    public void onCreate() {

        super.onCreate();
        setupMediaSession();
    }

    private void setupMediaSession() {

        // Names the inner MediaButtonIntentReceiver class as the session's media-button receiver
        // component.
        final ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());

        final Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated setups reuse and update the same
        // PendingIntent rather than creating new ones.
        final PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(
                this, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Reusing the session kept in BrandedApplication means every instance of this service, and
        // any other code that reads it there, shares one media session.
        if (BrandedApplication.getContext().getmSession() == null) {

            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, buttonPendingIntent);
            BrandedApplication.getContext().setmSession(mSession);

        } else {

            mSession = BrandedApplication.getContext().getmSession();
        }


        try {

            // If the controller cannot be created, the exception is only printed and mController
            // stays null; the rest of the setup still runs.
            mController = new MediaControllerCompat(this, mSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Both flags are needed for the session to receive media buttons and transport controls;
        // without them the callback methods above would not be invoked.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        // Publishing the token lets connected browser clients attach their controllers to this
        // session; it has to happen during onCreate, before any client connects.
        setSessionToken(mSessionToken);
        // The callback is attached last, after the session is configured and active, so commands
        // reach the routing code above.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Reads the key event from a media-button broadcast and prints its action, but does not
     * forward it to the session. The event field is overwritten on every broadcast.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        private KeyEvent event;

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(action)) {

                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {

                return;
            }

            try {
                int keyAction = event.getAction();

                System.out.println(keyAction);

            } catch (Exception e) {

            }

            // For an ordered broadcast, aborting stops lower-priority receivers from also getting
            // the media button.
            abortBroadcast();
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {

        // Every client gets the same root with no extras, whatever its package name or uid.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {

        final List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // This Realm instance is closed here only in the root branch. In the other two branches
        // neither the Realm nor the result is closed or sent in this method; both are handed to
        // the PodcastService helpers.
        Realm realm = Realm.getDefaultInstance();

        // The playlists are queried for every parentId but used only by the root and podcasts
        // branches, sorted by title ascending.
        RealmResults<PodcastPlaylist> podcastPlaylists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        if (parentId.equals(ROOT_MEDIA_ID)) {

            MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
            descriptionBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            descriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            descriptionBuilder.setTitle("Listen Live");

            mediaItems.add(new MediaBrowserCompat.MediaItem(descriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            // The Podcasts node is offered only if at least one playlist exists, so with an empty
            // database the root shows just Listen Live.
            if (podcastPlaylists.size() > 0) {

                MediaDescriptionCompat.Builder podcastsBuilder = new MediaDescriptionCompat.Builder();
                podcastsBuilder.setMediaId(PODCASTS_MEDIA_ID);
                podcastsBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                podcastsBuilder.setTitle("Podcasts");

                mediaItems.add(new MediaBrowserCompat.MediaItem(podcastsBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            realm.close();
            result.sendResult(mediaItems);

        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {

            PodcastService.generateAndroidAutoPlaylistItems(result, realm, podcastPlaylists, mediaItems, this);

        } else {

            // Any unrecognised parentId is passed through unchanged as the ID to expand.
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
        }
    }

    private void playAndroidAuto(String podcastId) {

        if (podcastId.equals(LISTEN_LIVE_MEDIA_ID)) {

            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent startServiceIntent = new Intent(this, StreamService.class);
            startServiceIntent.setAction("com.quarotor.k99.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, startServiceIntent);
            toggleMediaPlaybackState(true);

        } else {

            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", podcastId).findFirst();

            // PodcastService is started with ACTION_PLAYER_PLAY_REMOTE only when the podcast
            // exists in Realm and the application reports a selected podcast after its URL is set.
            // Otherwise no intent is sent and the playback state is left unchanged.
            if (podcast != null) {

                // The URL is copied out before realm.close() below, because a managed Realm object
                // cannot be read after its Realm is closed.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {

                    System.out.println("SHOULD PLAY PODCAST");
                    Intent startServiceIntent = new Intent(this, PodcastService.class);
                    startServiceIntent.setAction("com.quarotor.k99.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(this, startServiceIntent);
                    toggleMediaPlaybackState(true);
                }
            }

            // Closed whether or not the podcast was found.
            realm.close();
        }
    }

    private void resumeAndroidAuto() {

        // Only PODCASTS routes to PodcastService; every other player type, including LISTENLIVE,
        // resumes the stream.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {

            Intent startServiceIntent = new Intent(this, PodcastService.class);
            startServiceIntent.setAction("com.quarotor.k99.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, startServiceIntent);

        } else {

            Intent startServiceIntent = new Intent(this, StreamService.class);
            startServiceIntent.setAction("com.quarotor.k99.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, startServiceIntent);
        }
        // The playback state is set to playing as soon as the intent is sent, without waiting for
        // the service to confirm playback.
        toggleMediaPlaybackState(true);
    }

    private void stopAndroidAuto() {

        // A stop is sent only to a player that reports it is playing. If neither player is
        // playing, or the type is neither PODCASTS nor LISTENLIVE, no intent is sent, but the
        // state still becomes stopped.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {

            Intent stopPodcastServiceIntent = new Intent(this, PodcastService.class);
            stopPodcastServiceIntent.setAction("com.quarotor.k99.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, stopPodcastServiceIntent);

        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {

            Intent stopStreamServiceIntent = new Intent(this, StreamService.class);
            stopStreamServiceIntent.setAction("com.quarotor.k99.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, stopStreamServiceIntent);
        }
        toggleMediaPlaybackState(false);
    }

    protected void toggleMediaPlaybackState(boolean state) {

        // Position is always 0 and speed 1.0. Passing true advertises only ACTION_STOP with
        // STATE_PLAYING, so clients offer a stop control; passing false advertises only
        // ACTION_PLAY with STATE_STOPPED, so they offer play.
        PlaybackStateCompat playbackState;
        if (state) {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                    .build();

        } else {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .build();
        }
        // Requires mSession to have been set by setupMediaSession in onCreate.
        mSession.setPlaybackState(playbackState);
    }
}
