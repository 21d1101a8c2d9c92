/*
 * Checks what happens after an ad click. Tracking URLs are fired. A URL that an installed app
 * handles starts that app, and any other URL opens a RedirectFragment whose RedirectLayout loads
 * it in a WebView. The in-memory ad pool gives up the clicked ad once the page finishes. A
 * redirection map, when configured, sends later clicks to the last page reached. Each ad gets
 * tracker URLs on the test server, so every event can be confirmed through the server's recorded
 * hits.
 */
package com.belbelix.androidsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

public class RedirectTest extends SdkTestBase {

    int clicks;
    final InstreamAdListener listener = new InstreamAdListener() {
        @Override
        public void onAdClicked() {
            clicks++;
        }
    };

    /**
     * Tracker path for an event type and ad id; `ad` registers one per click event, and
     * `awaitHits` waits for each of them.
     */
    String hit(String type, String id) {
        return "/track/" + type + "?id=" + id;
    }

    void awaitHits(String id, String... types) throws Exception {
        for (String t : types) {
            await(() -> server.getHits().contains(hit(t, id)));
        }
    }

    List<android.app.Fragment> frags() {
        return activity.getFragmentManager().getFragments();
    }

    /**
     * Waits until exactly one fragment is shown, then takes its view as the redirect page.
     */
    RedirectLayout page() throws Exception {
        await(() -> frags().size() == 1);
        return (RedirectLayout) frags().get(0).getView();
    }

    /**
     * Scans the cached ads for placement "list"; this assumes that placement already has an entry
     * in the cache.
     */
    boolean pooled(String id) {
        for (BaseModel ad : AdPool.MemoryAdCache.adsByPlacement.get("list")) {
            if (ad.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An adapter with no rows, used only for its controller and for the click listener.
     */
    InstreamListController controller() {
        InstreamAdapter adapter = new InstreamAdapter(new ArrayAdapter<String>(activity, 0), activity, "pub", "list");
        adapter.setAdListener(listener);
        return adapter.innerController;
    }

    BaseModel ad(String id, String url) throws Exception {
        JSONObject trackers = new JSONObject();
        for (String type : new String[]{"click", "click_load", "click_finish", "click_market", "click_lastRedirection"}) {
            trackers.put(type, new JSONArray().put(server.getBaseUrl() + hit(type, id)));
        }
        return BaseModel.fromJson(new JSONObject().put("id", id).put("clickUrl", url).put("clickTrackers", trackers));
    }

    /**
     * Registers a resolver for ACTION_VIEW on exactly this URL, so the package manager reports an
     * app that can open it.
     */
    void installApp(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "app";
        info.activityInfo.name = "app.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void clickOnListAdOpensTrackedLandingPageUntilBack() throws Exception {
        List<String> rows = Collections.nCopies(20, "row");
        InstreamAdapter adapter = new InstreamAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows), activity, "pub", "list");
        adapter.setAdListener(listener);
        ListView list = new ListView(activity);
        activity.setContentView(list, new ViewGroup.LayoutParams(480, 4000));
        list.setAdapter(adapter);
        await(() -> adapter.getCount() > 20);
        adapter.getView(1, null, list).performClick();

        RedirectLayout page = page();
        WebView web = page.webView;
        String url = server.getBaseUrl() + "/click?id=list-1";
        assertEquals(1, clicks);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        awaitHits("list-1", "click", "click_load");
        assertEquals(View.VISIBLE, page.progressBar.getVisibility());
        // The clicked ad stays pooled while its page loads. onPageFinished fires click_finish,
        // hides the progress bar and removes list-1, and list-2 remains pooled.
        assertTrue(pooled("list-1"));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        awaitHits("list-1", "click_finish");
        assertEquals(View.GONE, page.progressBar.getVisibility());
        assertFalse(pooled("list-1"));
        assertTrue(pooled("list-2"));

        // Key down alone does not close the page; the key-up closes the fragment, clears webView
        // and destroys the WebView.
        page.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(page.webView);
        page.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(() -> frags().isEmpty());
        assertNull(page.webView);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void appUrlsOpenTheAppAndWebUrlsTheWebView() throws Exception {
        InstreamListController controller = controller();
        installApp("market://details?id=x");
        // A market URL with an installed handler starts that activity, fires click_market and
        // opens no page.
        controller.onAdClicked(ad("m", "market://details?id=x"), null, false, null);
        awaitHits("m", "click", "click_market");
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(frags().isEmpty());

        String web = server.getBaseUrl() + "/click?id=w";
        // A web URL opens the WebView even when an app claims it, and no activity is started.
        installApp(web);
        controller.onAdClicked(ad("w", web), null, false, null);
        RedirectLayout page = page();
        assertEquals(web, shadowOf(page.webView).getLastLoadedUrl());
        awaitHits("w", "click", "click_load");
        assertNull(shadowOf(activity).getNextStartedActivity());

        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // Navigating to a market URL from the page is intercepted: it fires click_market, starts
        // the app and closes the page.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "market://details?id=x"));
        awaitHits("w", "click_market");
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        await(() -> frags().isEmpty());
        assertFalse(server.getHits().contains(hit("m", "click_load")));
        assertEquals(2, clicks);
    }

    @Test
    public void redirectionMapSendsRepeatClicksToTheLastRedirect() throws Exception {
        // With the redirection map on, a page navigation is allowed and stored as the redirect for
        // the click URL; six seconds later click_lastRedirection fires.
        configure(new JSONObject().put("clickRedirectionMap", true));
        InstreamListController controller = controller();
        String url = server.getBaseUrl() + "/click?id=r";
        String landing = server.getBaseUrl() + "/landing";
        controller.onAdClicked(ad("r", url), null, false, null);
        RedirectLayout page = page();
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
        assertFalse(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, landing));
        assertEquals(landing, BaseController.getAdController().getRedirectUrl(url));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        awaitHits("r", "click_lastRedirection");
        page.finish();
        await(() -> frags().isEmpty());

        // A second click on the same click URL loads the stored landing page directly.
        controller.onAdClicked(ad("r2", url), null, false, null);
        page = page();
        assertEquals(landing, shadowOf(page.webView).getLastLoadedUrl());
        page.finish();

        // After the map is turned off, the click URL is loaded as it is.
        configure(new JSONObject());
        controller.onAdClicked(ad("r3", url), null, false, null);
        assertEquals(url, shadowOf(page().webView).getLastLoadedUrl());
    }
}
