/*
 * Walks through the app as a car would, printing each step. It seeds Realm and the shadow media
 * player, switches to car mode and browses AndroidAutoService's tree. It then plays a podcast and
 * the live stream through the session callback and presses the stream notification's button.
 * runStartedServices turns each queued service start into a real onStartCommand on one
 * ServiceController per class, so later commands reach the same service instance.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.support.v4.media.MediaBrowserCompat;

import com.quarotor.branded.service.AndroidAutoService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/** Starts the app as Android Auto does: mvn -q test -Dtest=AndroidAutoExample */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoExample {

    private final BrandedApplication app = BrandedApplication.getContext();
    /**
     * Keyed by class name; holds AndroidAutoService and each playback service once it has been
     * started.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();

    @Test
    public void run() throws Exception {

        // Prints android.util.Log output to the console as it is written.
        ShadowLog.stream = System.out;
        Fixtures.addMedia(app.getString(R.string.stream_url));
        Fixtures.storePlaylist("sports", "Sports");
        Fixtures.storePlaylist("news", "News");
        Fixtures.storePodcast("n1", "news", "Morning Briefing");
        Fixtures.storePodcast("n2", "news", "City Hall");
        Fixtures.storePodcast("s1", "sports", "Match Day");

        ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        ServiceController<AndroidAutoService> service = Robolectric.buildService(AndroidAutoService.class).create();
        services.put(AndroidAutoService.class.getName(), service);
        MediaBrowserCompat browser = Fixtures.connect(service.get());
        System.out.println("== Browse tree");
        printTree(browser, browser.getRoot(), "");

        // The framework session's callback stub, reached by reflection, is what a connected
        // controller calls, so calling it acts like the car.
        ISessionCallback car = ReflectionHelpers.getField(app.getmSession().getMediaSession(), "mCbStub");
        for (String mediaId : new String[] {"n1", "listenLiveMediaId"}) {

            System.out.println("== Play " + mediaId);
            car.onPlayFromMediaId("car", 0, 0, mediaId, null);
            runStartedServices();
        }
        System.out.println("== Press the stream notification's button");
        // Needs StreamService in the map, which the listenLiveMediaId play above put there; the
        // notification's only action is sent as a broadcast.
        shadowOf((StreamService) services.get(StreamService.class.getName()).get()).getLastForegroundNotification().actions[0].actionIntent.send();
        runStartedServices();
    }

    private void printTree(MediaBrowserCompat browser, String parentId, String indent) {

        for (String item : Fixtures.children(browser, parentId)) {

            System.out.println(indent + item);
            if (item.endsWith("browsable")) {

                // Items read "id title browsable", so the first word is the id to recurse into,
                // e.g. "news News browsable" recurses into news; ids must not contain spaces.
                printTree(browser, item.split(" ")[0], indent + "  ");
            }
        }
    }

    private void runStartedServices() throws Exception {

        Fixtures.idle();
        // Each command may queue further starts, so the loop idles after each one and keeps going
        // until no start is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {

            System.out.println("started: " + intent);
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {

                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class)).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
            Fixtures.idle();
        }
        System.out.println("player: " + app.getCurrentPlayer() + ", stream playing: " + app.isPlaying() + ", podcast playing: " + app.isPodcastPlaying());
    }
}
