/*
 * Checks impression tracking: an ad bound in an InstreamAdapter is reported once after it was
 * seen, ImpressionManager counts only views visible for long enough and drops stale entries, track
 * keeps one entry per view and per ad, and UrlTracker retries only URLs it could not reach. Time
 * moves through ShadowSystemClock, so visibility checks are either run by hand or polled while the
 * clock advances. server.getHits lists the paths the test server was asked for.
 */
package com.belbelix.androidsdk;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ImpressionTest extends SdkTestBase {

    static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    int hits(String path) {
        return Collections.frequency(server.getHits(), path);
    }

    static BaseModel ad(String id) throws Exception {
        return BaseModel.fromJson(new JSONObject().put("id", id));
    }

    @Test
    public void boundListAdIsCountedOnceAfterItWasSeen() throws Exception {
        InstreamAdapter adapter = new InstreamAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, Collections.nCopies(20, "row")), activity, "pub", "list");
        int[] seen = {0};
        adapter.setAdListener(new InstreamAdListener() {
            @Override
            public void onAdImpression() {
                seen[0]++;
            }
        });
        // Waits until position 1 reports the view type right after the wrapped adapter's own
        // types, which the model lookup below shows is ad list-1.
        await(() -> adapter.getItemViewType(1) == adapter.getOriginalViewTypeCount());
        ViewGroup content = activity.findViewById(android.R.id.content);
        View view = adapter.getView(1, null, content);
        content.addView(view);
        BaseController<InstreamAdListener> controller = adapter.innerController;
        BaseModel model = adapter.innerController.adsByPosition.get(1);
        assertEquals("list-1", model.getId());

        // Each poll advances the clock 100 ms so the timed visibility check can pass; both the
        // listener and the impression URL must fire exactly once.
        await(() -> {
            advance(100);
            return seen[0] == 1 && hits("/track/impression?id=list-1") == 1;
        });
        // The counted ad leaves the pool and two others remain.
        assertFalse(controller.adPool.getAds().contains(model));
        assertEquals(2, controller.adPool.getAds().size());

        // Binding the same row again does not queue the counted ad a second time.
        adapter.getView(1, view, content);
        assertTrue(controller.impressionManager.trackingBuffer.isEmpty());
    }

    @Test
    public void onlyViewsShownLongEnoughCountAndOldEntriesAreDropped() throws Exception {
        ImpressionManager im = new ImpressionManager();
        var scheduler = (ImpressionManager.ExecutorScheduler) im.scheduler;
        ViewabilityConfig config = new ViewabilityConfig(50, 500);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View gone = new View(activity), detached = new View(activity), hidden = new View(activity), shown = new View(activity), off = new View(activity);
        for (View v : new View[] {gone, hidden, shown, off}) content.addView(v);
        gone.setVisibility(View.GONE);
        await(() -> off.getHeight() > 0);
        // Moving the view up by three quarters of its height leaves only a quarter of it on
        // screen.
        off.setTranslationY(off.getHeight() * -3 / 4);
        BaseModel a = ad("a"), b = ad("b"), c = ad("c"), d = ad("d"), e = ad("e");
        im.track(null, a, gone, config);
        im.track(null, b, detached, config);
        im.track(null, c, hidden, config);
        im.track(null, d, shown, config);
        im.track(null, e, off, config);
        assertTrue(scheduler.started.get());

        // Timeline: hiding c and detaching d at 400 ms resets their timers, so at 800 ms nothing
        // counts yet and at 1300 ms, 500 ms after they came back, both do; the gone,
        // never-attached and mostly off-screen views never count.
        im.checkImpressions.run();
        advance(400);
        hidden.setVisibility(View.INVISIBLE);
        content.removeView(shown);
        im.checkImpressions.run();
        hidden.setVisibility(View.VISIBLE);
        content.addView(shown);
        await(() -> shown.getHeight() > 0);
        advance(400);
        im.checkImpressions.run();
        assertEquals(5, im.trackingBuffer.size());
        advance(500);
        im.checkImpressions.run();
        assertTrue(im.isTracked(c) && im.isTracked(d));
        assertFalse(im.isTracked(a) || im.isTracked(b) || im.isTracked(e));
        assertEquals(3, im.trackingBuffer.size());

        // After 60001 ms the entries that never counted are dropped, the buffer empties and the
        // scheduler stops; tracking a again restarts it, and a counts once the polls pass its
        // time.
        advance(60001);
        im.checkImpressions.run();
        assertTrue(im.trackingBuffer.isEmpty());
        assertFalse(im.isTracked(a) || scheduler.started.get());

        im.track(null, a, hidden, config);
        assertTrue(scheduler.started.get());
        await(() -> {
            advance(100);
            return im.isTracked(a);
        });
    }

    @Test
    public void trackKeepsOneEntryPerViewAndPerAd() throws Exception {
        ImpressionManager im = new ImpressionManager();
        List<TrackedImpression> buf = im.trackingBuffer;
        View v1 = new View(activity), v2 = new View(activity), v3 = new View(activity);
        BaseModel a = ad("a"), b = ad("b"), c = ad("c");
        BaseModel off = BaseModel.fromJson(new JSONObject().put("id", "x").put("trackImpression", false));
        // A null ad or view, an ad with trackImpression false, or an ad already in trackedModels
        // adds no entry.
        im.track(null, null, v1, null);
        im.track(null, a, null, null);
        im.track(null, off, v1, null);
        ImpressionManager.trackedModels.add(c);
        im.track(null, c, v1, null);
        assertTrue(buf.isEmpty());

        im.track(null, a, v1, null);
        TrackedImpression first = buf.get(0);
        // Tracking the same ad and view again keeps the existing entry object.
        im.track(null, a, v1, null);
        assertSame(first, buf.get(0));
        // An ad with the same id on a new view still leaves one entry, now on v2.
        im.track(null, ad("a"), v2, null);
        assertEquals(1, buf.size());
        assertSame(v2, buf.get(0).getView());
        // A different ad on v2 takes over that view's entry.
        im.track(null, b, v2, null);
        assertEquals(1, buf.size());
        assertSame(b, buf.get(0).getModel());
        // Tracking a on v3 and then on v2 still ends with a single entry, a on v2.
        im.track(null, a, v3, null);
        im.track(null, a, v2, null);
        assertEquals(1, buf.size());
        assertSame(a, buf.get(0).getModel());
        assertSame(v2, buf.get(0).getView());
    }

    @Test
    public void trackerRetriesOnlyUnreachableUrls() throws Exception {
        configure(new JSONObject().put("trackerReqRetries", 2).put("trackerReqTimeout", 2000));
        // Binding and then closing a socket gives a local port that refuses connections.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String base = server.getBaseUrl();
        List<String> urls = new ArrayList<>(Arrays.asList(base + "/track/ok", base + "/status/404",
                base + "/status/503", "http://127.0.0.1:" + closed.getLocalPort() + "/x", "not a url"));
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        // Records each failure as type:final in the list instead of logging it.
        class Tracker extends UrlTracker {
            Tracker(List<String> urls) {
                super(urls, "p", "impression");
            }

            @Override
            void logFailure(Exception e, String u, String type, String p, String t, boolean fin) {
                log.add(type + ":" + fin);
            }
        }
        new Tracker(urls).run();
        // The 404, 503 and malformed URL fail as final at once, while the refused URL is logged as
        // not final in the first pass and as final on its retry after the others; only /track/ok
        // reaches the server, and one URL stays in the list.
        assertEquals(Arrays.asList("HTTP_404:true", "HTTP_503:true", "CONNECTION_REFUSED:false",
                "INVALID_URL:true", "CONNECTION_REFUSED:true"), log);
        assertEquals(Arrays.asList("/track/ok"), server.getHits());
        assertEquals(1, urls.size());

        log.clear();
        // A listening socket that is never read from makes each attempt time out, first as not
        // final and then as final; the daemon thread and the bounded join keep a stuck request
        // from holding up the test run.
        try (ServerSocket silent = new ServerSocket(0)) {
            Thread t = new Thread(new Tracker(new ArrayList<>(Arrays.asList(
                    "http://127.0.0.1:" + silent.getLocalPort() + "/"))));
            t.setDaemon(true);
            t.start();
            t.join(15000);
            assertFalse(t.isAlive());
        }
        assertEquals(Arrays.asList("SOCKET_TIMEOUT:false", "SOCKET_TIMEOUT:true"), log);
    }
}
