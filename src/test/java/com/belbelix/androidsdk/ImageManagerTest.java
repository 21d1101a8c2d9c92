/*
 * Checks how ImageManager downloads, decodes and caches ad images, and how BitmapCache limits its
 * size in bytes. Before each test every AsyncTask goes through an executor that counts it and then
 * passes it on, so tests can assert how many downloads started. Helpers add new ImageViews to one
 * FrameLayout set as the activity's content, read the bitmap a view shows, and encode blank PNGs
 * of a given size. Images come from the test server's files path; the tests check wrapping a view
 * while it loads, one download shared by many callers, the fallback image on failure, and refusal
 * after clear.
 */
package com.belbelix.androidsdk;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ImageManagerTest extends SdkTestBase {

    /**
     * Records each callback in order: the bitmap on success, the string failed on failure.
     */
    static class Rec implements ImageCallback {
        List<Object> got = new ArrayList<>();
        public void onLoaded(String url, Bitmap bitmap) { got.add(bitmap); }
        public void onFailed(String url) { got.add("failed"); }
    }

    FrameLayout parent;
    AtomicInteger downloads = new AtomicInteger();

    @Before
    public void countDownloads() {
        // Counting happens when a task is submitted, so the count is already right when load
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            downloads.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
        });
    }

    /**
     * The first call creates the parent and sets it as content; later views join that same parent,
     * so tests can check a view returns to it after loading.
     */
    ImageView attachedView() {
        if (parent == null) {
            parent = new FrameLayout(activity);
            activity.setContentView(parent);
        }
        ImageView view = new ImageView(activity);
        parent.addView(view);
        return view;
    }

    static Bitmap shown(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void controllerLoadsAnAdImageIntoAViewThenServesItFromTheCache() throws Exception {
        CarouselController carousel = new CarouselController(activity, "carousel", "carousel");
        ImageManager images = carousel.imageManager;
        ImageView view = attachedView();
        String url = server.getBaseUrl() + "/files/image.png";
        // While loading, the view is moved into a wrapper whose first child is visible, in place
        // of its original parent.
        images.load(url, view);
        assertEquals(1, downloads.get());
        ViewGroup wrapper = (ViewGroup) view.getParent();
        assertNotSame(parent, wrapper);
        assertEquals(View.VISIBLE, wrapper.getChildAt(0).getVisibility());

        await(() -> shown(view) != null);
        Bitmap bitmap = shown(view);
        assertEquals(320, bitmap.getWidth());
        assertEquals(180, bitmap.getHeight());
        assertEquals(0xFF28A03C, bitmap.getPixel(0, 0));
        // Once loaded, the view is back in its original parent and the bitmap is cached under its
        // URL.
        assertSame(parent, view.getParent());
        assertSame(bitmap, images.imageCache.get(url));

        ImageView again = attachedView();
        // Loading a cached URL sets the same bitmap at once, with no wrapper and no new download.
        images.load(url, again);
        assertSame(bitmap, shown(again));
        assertSame(parent, again.getParent());
        assertEquals(1, downloads.get());

        // An ad without an icon binds like any other; its icon view takes the fallback image.
        JSONObject json = BaseController.post(server.getAdUrl(), new JSONObject("{placement:{name:carousel,slots:1}}"))
                .getJSONArray("ads").getJSONObject(0);
        json.remove("icon");
        carousel.loadAd();
        await(() -> carousel.models != null);
        // Replacing the first model before showing makes page 0 bind the icon-less ad, and its
        // image reuses the cached bitmap.
        carousel.models.set(0, BaseModel.fromJson(json));
        CarouselController.CarouselViews page =
                (CarouselController.CarouselViews) CarouselControllerTest.show(carousel).getTag();
        assertEquals(json.getString("title"), page.titleView.getText().toString());
        assertEquals(json.getString("cta"), page.ctaButton.getText().toString());
        assertSame(bitmap, shown(page.imageView));
        await(() -> shown(page.iconView) != null);
        // The icon view ends with the same first-pixel color a failed load shows in the last test.
        assertEquals(0xFF999999, shown(page.iconView).getPixel(0, 0));
        assertEquals(View.VISIBLE, page.adChoicesView.getVisibility());
    }

    @Test
    public void decodingPicksAPowerOfTwoSampleAndScalesToTheScreen() throws Exception {
        // The cases fit the largest power of two s with size / s still at least the target: 4320 /
        // 4 = 1080 keeps 4, 4000 / 4 = 1000 falls back to 2, and 2159 / 2 = 1079 gives 1; a zero
        // target gives 1.
        assertEquals(1, ImageManager.calculateInSampleSize(5000, 0));
        assertEquals(1, ImageManager.calculateInSampleSize(1080, 1080));
        assertEquals(1, ImageManager.calculateInSampleSize(2159, 1080));
        assertEquals(2, ImageManager.calculateInSampleSize(4000, 1080));
        assertEquals(4, ImageManager.calculateInSampleSize(4320, 1080));

        int screen = ImageManager.screenSize;
        // screenSize is static, so it is restored in finally; both decoded images keep their
        // aspect ratio, the wide one ending 320 wide and the tall one 1000 high.
        ImageManager.screenSize = 320;
        try {
            Bitmap wide = ImageManager.decodeScaled(new ByteArrayInputStream(png(800, 400)));
            assertEquals(320, wide.getWidth());
            assertEquals(160, wide.getHeight());
            Bitmap tall = ImageManager.decodeScaled(new ByteArrayInputStream(png(640, 4000)));
            assertEquals(160, tall.getWidth());
            assertEquals(1000, tall.getHeight());
        } finally {
            ImageManager.screenSize = screen;
        }
        // A null stream decodes to null; the default bitmap is 64 wide and its first pixel differs
        // from the failed-load fallback's.
        assertNull(ImageManager.decodeScaled(null));
        Bitmap placeholder = ImageManager.loadDefaultBitmap();
        assertEquals(64, placeholder.getWidth());
        assertEquals(0xFFDDDDDD, placeholder.getPixel(0, 0));
    }

    @Test
    public void cacheWeighsBitmapsInBytesWithinTheMemoryBudget() {
        // Sizes are counted in bytes: quarter is 256 * (max / 4096) * 4 = max / 4, and the 100x50
        // ARGB bitmap adds 100 * 50 * 4 = 20000.
        BitmapCache cache = new BitmapCache(activity);
        int max = AdUtils.getMemoryBudget(activity) * 1024;
        assertEquals(max, cache.cache.maxSize());
        Bitmap quarter = Bitmap.createBitmap(256, max / 4096, Bitmap.Config.ARGB_8888);
        cache.put("a", quarter);
        cache.put("b", Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        assertEquals(max / 4 + 20000, cache.cache.size());
        // Adding three quarters of max overflows the limit, which evicts a, the first entry put,
        // while b stays.
        cache.put("c", Bitmap.createBitmap(256, max / 1024 * 3 / 4, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("a"));
        assertNotNull(cache.get("b"));
        // This bitmap weighs 512 * (max / 1024) * 4 = 2 * max bytes, more than the whole limit, so
        // it is not kept.
        cache.put("huge", Bitmap.createBitmap(512, max / 1024, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("huge"));
    }

    @Test
    public void requestsForOneUrlShareOneDownload() throws Exception {
        ImageManager images = new ImageManager(activity);
        String url = server.getBaseUrl() + "/files/icon.png";
        Rec a = new Rec(), b = new Rec();
        ImageView view = attachedView();
        // Three requests for one URL, two with callbacks only and one with a view, start a single
        // download; b gets the bitmap twice because it was registered twice.
        images.load(url, a);
        images.load(url, view, b);
        images.load(url, b);
        assertEquals(1, downloads.get());
        await(() -> a.got.size() == 1 && b.got.size() == 2);
        Bitmap bitmap = (Bitmap) a.got.get(0);
        assertEquals(48, bitmap.getWidth());
        assertEquals(Arrays.asList(bitmap, bitmap), b.got);
        assertSame(bitmap, shown(view));
        assertSame(parent, view.getParent());
    }

    @Test
    public void aViewShowsItsLatestLoadAndGetsItEvenWithoutAParent() throws Exception {
        ImageManager images = new ImageManager(activity);
        String icon = server.getBaseUrl() + "/files/icon.png", image = server.getBaseUrl() + "/files/image.png";
        Rec cached = new Rec(), first = new Rec();
        // Puts the icon in the cache before the loads that target a view.
        images.load(icon, cached);
        await(() -> cached.got.size() == 1);
        ImageView view = attachedView();
        images.load(image, view, first);
        // Loading the cached icon into a view still waiting for the image leaves the icon as its
        // final bitmap, even though the image load later completes and reports to first.
        images.load(icon, view);
        await(() -> first.got.size() == 1);
        assertSame(cached.got.get(0), shown(view));
        assertSame(parent, view.getParent());

        ImageView loose = new ImageView(activity);
        // A view with no parent still gets its bitmap; the query string makes this a URL not seen
        // before.
        images.load(image + "?again", loose);
        await(() -> shown(loose) != null);
        assertEquals(320, shown(loose).getWidth());
    }

    @Test
    public void failedLoadsShowTheFallbackAndLoadsAfterClearAreRefused() throws Exception {
        ImageManager images = new ImageManager(activity);
        ImageView view = attachedView();
        Rec missing = new Rec();
        String url = server.getBaseUrl() + "/files/missing.png";
        // A missing file reports failed to the callback, shows the fallback image, puts the view
        // back in its parent and caches nothing.
        images.load(url, view, missing);
        await(() -> missing.got.size() == 1 && shown(view) != null);
        assertEquals("failed", missing.got.get(0));
        assertEquals(0xFF999999, shown(view).getPixel(0, 0));
        assertSame(parent, view.getParent());
        assertNull(images.imageCache.get(url));

        BelbelixLogger.enableLogging("img");
        // After clear, load only logs an error and neither calls back nor starts a download, so
        // the count stays at the one failed download.
        images.clear();
        Rec late = new Rec();
        images.load(server.getBaseUrl() + "/files/icon.png", late);
        await(() -> !ShadowLog.getLogsForTag("img").isEmpty());
        BelbelixLogger.disableLogging();
        assertEquals("Cannot use ImageManager After clear()", ShadowLog.getLogsForTag("img").get(0).msg);
        assertTrue(late.got.isEmpty());
        assertEquals(1, downloads.get());
    }
}
