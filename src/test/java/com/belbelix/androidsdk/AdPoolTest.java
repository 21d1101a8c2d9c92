/*
 * Checks the pool that holds ads a carousel controller received but did not use, and how later
 * loads draw on it. Helpers load a controller until its listener reports one load, read the slot
 * count from the latest bid request the server recorded, list ad ids, and search messages logged
 * under the pool tag. The tests cover unshown ads passing to the next controller, pooled ads
 * served with no bid request, a store kept in shared preferences that survives clearing memory,
 * and an in-memory store shared by every AdPool of one placement.
 */
package com.belbelix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdPoolTest extends SdkTestBase {

    /**
     * Builds a controller for the carousel placement and blocks until onAdLoaded fires once; the
     * one-element array lets the anonymous listener change the count.
     */
    CarouselController load() throws Exception {
        CarouselController c = new CarouselController(activity, "carousel", "interstitial");
        final int[] loaded = {0};
        c.setAdListener(new InstreamAdListener() {
            @Override
            public void onAdLoaded() {
                loaded[0]++;
            }
        });
        c.loadAd();
        await(() -> loaded[0] == 1);
        return c;
    }

    /**
     * Reads the placement's slots field from the most recent bid request, so a test can see how
     * many ads a load asked for.
     */
    int lastSlots() throws Exception {
        List<String> bids = server.getBidRequests();
        return new JSONObject(bids.get(bids.size() - 1)).getJSONObject("placement").getInt("slots");
    }

    static List<String> ids(List<BaseModel> ads) {
        List<String> ids = new ArrayList<>();
        for (BaseModel ad : ads) {
            ids.add(ad.getId());
        }
        return ids;
    }

    static BaseModel ad(String id, String title) throws Exception {
        return BaseModel.fromJson(new JSONObject().put("id", id).put("title", title));
    }

    /**
     * Only finds messages once a test has enabled logging with the pool tag.
     */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("pool")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unshownAdsGoToTheNextControllerBeforeTheServer() throws Exception {
        CarouselController first = load();
        // The first load asks for five slots and gets three ads back.
        assertEquals(5, lastSlots());
        assertEquals(Arrays.asList("carousel-1", "carousel-2", "carousel-3"), ids(first.models));
        // After ad 1 is shown, ad 2 is clicked and carousel-2 is updated in the ad cache, the pool
        // is expected to shrink to the one unused ad, carousel-3.
        first.onImpression(null, first.models.get(0));
        first.onAdClicked(first.models.get(1), null, false, null);
        BaseController.getAdController().getAdCache().updateAd("carousel-2");
        await(() -> first.adPool.getAds().size() == 1);

        // The second load still sends a bid request, but for one slot fewer (5 - 1 pooled = 4),
        // and the pooled carousel-3 comes ahead of the three the server sends again.
        CarouselController second = load();
        assertEquals(2, server.getBidRequests().size());
        assertEquals(4, lastSlots());
        assertEquals(Arrays.asList("carousel-3", "carousel-1", "carousel-2", "carousel-3"), ids(second.models));
    }

    @Test
    public void aLoadThePoolCoversIsInProgressAndPooledAdsComeWithoutAServer() throws Exception {
        load();
        // With carouselLength 3 the pool alone fills the next controller, so its two loadAd calls
        // add no bid request beyond the first load's one, and the pooled ads remain in the pool.
        configure(new JSONObject().put("carouselLength", 3));
        CarouselController second = new CarouselController(activity, "carousel", "interstitial");
        second.loadAd();
        second.loadAd();
        await(() -> second.models != null && !second.loading);
        assertEquals(1, server.getBidRequests().size());
        assertEquals(3, second.adPool.getAds().size());

        // An impression removes the shown ad, leaving two; the next load is then filled by just
        // those two, in order.
        second.onImpression(null, second.models.get(0));
        await(() -> second.adPool.getAds().size() == 2);
        DynamicConfiguration.update(new JSONObject().put("version", "test")
                .put("general", new JSONObject().put("carouselLength", 3)));
        assertEquals(Arrays.asList("carousel-2", "carousel-3"), ids(load().models));
    }

    @Test
    public void persistentPoolOutlivesMemoryOverwritesByIdDropsExpiredKeepsCorrupt() throws Exception {
        configure(new JSONObject().put("persistentAdPooling", true));
        load();
        // Clearing the static in-memory map stands in for a restart; with persistent pooling the
        // three ads are still read from shared preferences, so no second request is made.
        AdPool.MemoryAdCache.adsByPlacement.clear();
        configure(new JSONObject().put("persistentAdPooling", true).put("carouselLength", 3)
                .put("adLifetime", 60000));
        CarouselController restarted = load();
        assertEquals(1, server.getBidRequests().size());
        assertEquals(3, restarted.models.size());
        assertTrue(restarted.adPool.store instanceof AdPool.PersistentAdCache);

        BelbelixLogger.enableLogging("pool");
        SharedPreferences prefs = activity.getSharedPreferences("AdPoolingCache_p", Context.MODE_PRIVATE);
        AdPool pool = new AdPool(activity, "p");
        BaseModel old = ad("old", "o");
        // Moving receivedAt back 120000 ms puts this ad past the 60000 ms adLifetime set above, so
        // reading the pool drops it and logs its id.
        old.receivedAt -= 120000;
        pool.saveAds(Arrays.asList(ad("a", "x"), old));
        // Saving id a again overwrites the stored entry, so the title read back is y, not x.
        pool.saveAds(Arrays.asList(ad("a", "y")));
        // The unparsable entry is kept as is; the two keys are that entry and ad a, after the
        // expired ad was removed.
        prefs.edit().putString("bad", "not an ad").commit();
        List<BaseModel> ads = new AdPool(activity, "p").getAds();
        assertEquals(Arrays.asList("a"), ids(ads));
        assertEquals("y", ads.get(0).getTitle());
        assertTrue(logged("Ad has expired id=old placement=p"));
        assertEquals(2, prefs.getAll().size());
        assertEquals("not an ad", prefs.getString("bad", null));
        // Removing ad a deletes its key and leaves only the unparsable entry.
        pool.removeAd(ads.get(0));
        assertEquals(Arrays.asList("bad"), new ArrayList<>(prefs.getAll().keySet()));
    }

    @Test
    public void memoryPoolIsSharedPerPlacementDropsExpiredAndRemovesEveryCopy() throws Exception {
        configure(new JSONObject().put("adLifetime", 60000));
        BelbelixLogger.enableLogging("pool");
        // Placement q sees none of these ads, while a second AdPool for p sees the same list.
        AdPool pool = new AdPool(activity, "p");
        BaseModel old = ad("old", "o");
        old.receivedAt -= 120000;
        BaseModel a = ad("a", "x");
        pool.saveAds(Arrays.asList(a, old, ad("b", "z")));
        // In memory a repeated id is appended rather than overwritten, so the list reads a, b, a
        // once old has expired.
        pool.saveAds(Arrays.asList(ad("a", "y")));
        AdPool other = new AdPool(activity, "p");
        assertEquals(Arrays.asList("a", "b", "a"), ids(other.getAds()));
        assertTrue(logged("Ad has expired id=old placement=p"));
        assertTrue(new AdPool(activity, "q").getAds().isEmpty());
        // Removing a drops both entries with id a, and removing null changes nothing.
        other.removeAd(a);
        other.removeAd(null);
        assertEquals(Arrays.asList("b"), ids(pool.getAds()));
    }
}
