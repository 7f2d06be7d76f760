/*
 * Test helpers over Realm, ShadowMediaPlayer, MediaBrowserCompat and ShadowLog. The store methods
 * commit records and register their media URLs, and connect binds a browser to an already created
 * AndroidAutoService, after which children lists one level of the browse tree. The readers idle
 * the main looper, since callbacks, broadcasts and player preparation are posted there.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.RealmObject;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Stores data, browses as Android Auto does and reads what the host recorded. */
public final class Fixtures {

    public static void storePlaylist(String playlistId, String title) {

        PodcastPlaylist playlist = new PodcastPlaylist();
        playlist.setPlaylistId(playlistId);
        playlist.setTitle(title);
        store(playlist);
    }

    public static Podcast storePodcast(String podcastId, String playlistId, String title) {

        Podcast podcast = new Podcast();
        podcast.setPodcastId(podcastId);
        podcast.setPlaylistId(playlistId);
        podcast.setTitle(title);
        // Each podcast gets its own URL ending in its id plus .mp3, which is registered with the
        // shadow player just below.
        podcast.setPodcastURL("http://localhost:8000/podcasts/" + podcastId + ".mp3");
        addMedia(podcast.getPodcastURL());
        return store(podcast);
    }

    public static void addMedia(String url) {

        // Ten minutes of duration (600000 ms) and no preparation delay, so prepareAsync completes
        // on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    private static <E extends RealmObject> E store(E object) {

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The managed copy is discarded and the unmanaged argument is returned, so callers can
        // still read it after close.
        realm.copyToRealm(object);
        realm.commitTransaction();
        realm.close();
        return object;
    }

    public static MediaBrowserCompat connect(AndroidAutoService service) {

        ComponentName component = new ComponentName(service, AndroidAutoService.class);
        // Routes binds to this component straight to the given service's binder, so the browser
        // connects without a real bind.
        shadowOf(BrandedApplication.getContext()).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(service, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        idle();
        return browser;
    }

    public static List<String> children(MediaBrowserCompat browser, String parentId) {

        List<String> items = new ArrayList<>();
        // Loaded children arrive on the looper and are collected by the idle below; any item that
        // isn't playable is written as browsable.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {

                for (MediaBrowserCompat.MediaItem item : children) {
                    items.add(item.getMediaId() + " " + item.getDescription().getTitle() + (item.isPlayable() ? " playable" : " browsable"));
                }
            }
        });
        idle();
        // Unsubscribing lets a later call for the same id load fresh children.
        browser.unsubscribe(parentId);
        return items;
    }

    public static List<String> analytics() {

        idle();
        List<String> events = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg).collect(Collectors.toList());
        // Clears every captured log, so each call returns only the events logged since the
        // previous call.
        ShadowLog.clear();
        return events;
    }

    /** The service command started next, as "StreamService PLAY", or null. */
    public static String nextStarted() {

        idle();
        Intent intent = shadowOf(BrandedApplication.getContext()).getNextStartedService();
        // Strips the package and the action prefix, so StreamService with ACTION_PLAYER_PLAY
        // yields "StreamService PLAY"; each call consumes one queued start, in order.
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + intent.getAction().replace("com.quarotor.k99.ACTION_PLAYER_", "");
    }

    public static void idle() {

        shadowOf(Looper.getMainLooper()).idle();
    }
}
