/*
 * Drives CarouselController from end to end under Robolectric: loading from the test server,
 * showing the carousel in an interstitial fragment, swiping pages, closing it and clicking
 * through. Each listener callback is appended to events, so the order of loaded, shown, clicked
 * and closed can be asserted as one string. Helpers advance the main looper, fetch a page from the
 * layout manager, read a text view by its layout id through the page's CarouselViews tag, and read
 * a dot's fill color. The other tests cover why display is refused, how many pages are built, and
 * which layout a page takes for the screen orientation.
 */
package com.belbelix.androidsdk;

import static org.junit.Assert.*;

import android.app.*;
import android.graphics.drawable.GradientDrawable;
import android.view.*;
import android.widget.TextView;

import com.belbelix.androidsdk.CarouselController.CarouselViews;
import com.belbelix.androidsdk.logging.BelbelixLogger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

public class CarouselControllerTest extends SdkTestBase {

    final List<String> events = new ArrayList<>();

    CarouselController carousel(Activity a, boolean load) throws Exception {
        CarouselController c = new CarouselController(a, "carousel", "interstitial");
        c.setAdListener(new InstreamAdListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdImpression() { events.add("shown"); }
            public void onAdClicked() { events.add("clicked"); }
            public void onAdClosed() { events.add("closed"); }
        });
        if (load) {
            c.loadAd();
            await(() -> c.models != null);
        }
        return c;
    }

    /**
     * Runs main-looper tasks due within the next second, so fragment transactions and layout
     * passes finish before assertions.
     */
    static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static View show(CarouselController c) {
        assertTrue(c.tryDisplayAd());
        idle();
        return page(c, 0);
    }

    static View page(CarouselController c, int i) {
        return c.layout.layoutManager.findViewByPosition(i);
    }

    static String text(View page, String id) {
        // The page's CarouselViews tag maps layout id names to view ids.
        return "" + ((TextView) page.findViewById(((CarouselViews) page.getTag()).idMap.get(id))).getText();
    }

    /**
     * The first child of the avo_carousel view is the row of dots; these tests expect -1 as the
     * color of the current page's dot.
     */
    static int dot(View page, int i) {
        ViewGroup dots = (ViewGroup) ((ViewGroup) page.findViewWithTag("avo_carousel")).getChildAt(0);
        return ((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor();
    }

    static long logged(String text) {
        return ShadowLog.getLogsForTag("c").stream().filter(i -> i.msg.contains(text)).count();
    }

    @Test
    public void publisherShowsAndClosesCarousel() throws Exception {
        CarouselController c = carousel(activity, false);
        assertFalse(c.isReady());
        c.loadAd();
        String files = server.getBaseUrl() + "/files/";
        BitmapCache cache = c.imageManager.imageCache;
        // The controller reports ready only once the ads are loaded and both the icon and the main
        // image sit in the bitmap cache.
        await(() -> events.contains("loaded") && cache.get(files + "icon.png") != null
                && cache.get(files + "image.png") != null);
        assertTrue(server.getBidRequests().get(0).contains("\"slots\":5,"));
        assertTrue(c.isReady());
        configure(new JSONObject().put("visibilityMinTime", 99999));
        View first = show(c);
        FragmentManager fm = activity.getFragmentManager();
        assertSame(c.layout, ((InterstitialFragment) fm.findFragmentByTag(c.fragmentTag)).getView());
        assertEquals(3, c.layout.getAdapter().getItemCount());
        // Each page fills the whole carousel layout.
        assertEquals(c.layout.getWidth() + "x" + c.layout.getHeight(), first.getWidth() + "x" + first.getHeight());
        CarouselViews v = (CarouselViews) first.getTag();
        assertEquals("Stub Carousel Ad 1 First carousel ad of the stub server. Install",
                v.titleView.getText() + " " + v.descriptionView.getText() + " " + v.ctaButton.getText());
        await(() -> v.iconView.getDrawable() != null && v.imageView.getDrawable() != null
                && v.ratingView.getDrawable() != null && v.adChoicesView.getDrawable() != null);
        assertEquals(-1, dot(first, 0));
        for (int i = 0; i <= 6; i++) {
            // Action codes 0, 2 and 1 are down, move and up: a down at x 300, five moves of 40 px
            // each to x 100, then an up at x 60 form a left swipe.
            c.layout.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? 0 : i == 6 ? 1 : 2, 300 - i * 40, 99, 0));
        }
        idle();
        // The swipe lands on page 1, whose own dot becomes the active one while page 0's dot does
        // not.
        assertEquals(1, c.layout.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertEquals("Stub Carousel Ad 2", text(page(c, 1), "avo_title"));
        assertEquals(-1, dot(page(c, 1), 1));
        assertNotEquals(-1, dot(page(c, 1), 0));

        // Back, the close button and the redirect view each close the fragment; the redirect also
        // leaves a RedirectFragment behind.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(fm.findFragmentByTag(c.fragmentTag));
        ((CarouselViews) show(c).getTag()).closeButton.performClick();
        idle();
        assertNull(c.layout);
        ((CarouselViews) show(c).getTag()).redirectView.performClick();
        idle();
        assertTrue(fm.getFragments().get(0) instanceof RedirectFragment);
        // Three shows, each ending with closed, and only the redirect adds clicked before its
        // closed.
        assertEquals("[loaded, shown, closed, shown, closed, shown, clicked, closed]", events.toString());
    }

    @Test
    public void displayRefusalsAndPageCount() throws Exception {
        BelbelixLogger.enableLogging("c");
        CarouselController c = carousel(activity, false);
        // Display before any load is refused with a message about the first load, and an empty
        // result is refused as without an ad.
        assertFalse(c.tryDisplayAd());
        assertEquals(1, logged("first load"));
        c.onAdsLoaded(true, new ArrayList<>());
        assertFalse(c.isReady());
        assertFalse(c.tryDisplayAd());
        assertEquals(1, logged("without an ad"));
        c = carousel(activity, true);
        // A controller for placement other, given the carousel's models, is neither ready nor
        // displayable, and logs one Dynamic Layout and one Failed to fill message.
        CarouselController o = new CarouselController(activity, "other", "x");
        o.onAdsLoaded(true, c.models);
        assertFalse(o.isReady());
        assertFalse(o.tryDisplayAd());
        assertEquals(1, logged("Dynamic Layout"));
        assertEquals(1, logged("Failed to fill"));
        // carouselLength 2 caps the adapter at two pages although three models are loaded.
        configure(new JSONObject().put("carouselLength", 2));
        show(c);
        assertEquals(2, c.layout.getAdapter().getItemCount());
        configure(new JSONObject());
        // With a single model there is one page, the dot row is empty, its container is gone, and
        // a second Failed to fill is logged.
        c.onAdsLoaded(true, c.models.subList(0, 1));
        View page = show(c);
        assertEquals(2, logged("Failed to fill"));
        assertEquals(1, c.layout.getAdapter().getItemCount());
        assertEquals(View.GONE, page.findViewWithTag("avo_carousel_container").getVisibility());
        assertEquals(0, ((ViewGroup) page.findViewWithTag("avo_carousel")).getChildCount());
        // After setCarousel(false), showing the single model logs no further Failed to fill.
        c.setCarousel(false);
        show(c);
        assertEquals(2, logged("Failed to fill"));
    }

    @Test
    public void layoutPageFollowsOrientation() throws Exception {
        // %<s reuses the previous format argument, so each layout's text equals its orientation
        // name.
        String p = "{meta:{orientation:'%s'},widget:'View',text:'%<s'},";
        LayoutCache cache = LayoutCache.getInstance();
        cache.save("p", new JSONObject(String.format("{layouts:[{widget:'View'}," + p + p + p + "]}",
                "generic", "landscape", "GENERIC")));
        // In portrait the layout returned is the one marked GENERIC, not the one without meta or
        // the lowercase generic one.
        assertEquals("GENERIC", cache.getLayout(activity, "p").getString("text"));
        CarouselController c = carousel(activity, true);
        assertEquals("portrait", text(show(c), "avo_orientation"));

        RuntimeEnvironment.setQualifiers("land");
        Activity land = Robolectric.buildActivity(Activity.class).setup().get();
        // A landscape activity gets the landscape entry here, while the server's carousel layout
        // gives its generic page.
        assertEquals("landscape", cache.getLayout(land, "p").getString("text"));
        assertEquals("generic", text(show(carousel(land, true)), "avo_orientation"));
        cache.save("p", new JSONObject(String.format("{layouts:[" + p + "]}", "PORTRAIT")));
        // With only a PORTRAIT layout stored, a landscape activity gets no layout.
        assertNull(cache.getLayout(land, "p"));
    }
}
