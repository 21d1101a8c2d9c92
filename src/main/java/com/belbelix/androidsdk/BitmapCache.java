/*
 * Keeps bitmaps in memory keyed by URL in a MemoryCache limited by AdUtils.getMemoryBudget,
 * charging each bitmap by its pixel storage.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.belbelix.androidsdk.logging.BelbelixLogger;

public class BitmapCache {

    BitmapLruCache cache = null;

    /**
     * When the context is null or setup throws, cache stays null, and put and get depend on it
     * being set.
     */
    public BitmapCache(Context context) {
        if (context != null) {
            try {
                if (cache == null) {
                    int memKb = AdUtils.getMemoryBudget(context);
                    cache = new BitmapLruCache(memKb);
                }
            } catch (Exception e) {
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Failed to initialize Cache Manager", e);
            }
        }
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public Bitmap get(String url) {
        return cache.get(url);
    }

    protected static class BitmapLruCache extends MemoryCache<String, Bitmap> {

        public BitmapLruCache(int maxSizeKb) {
            super(maxSizeKb);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            if (bitmap != null) {
                // The charge is row bytes times height; for example, 100 rows of 400 bytes counts
                // 40000.
                return (bitmap.getRowBytes() * bitmap.getHeight());
            } else {
                // Null bitmaps fall back to MemoryCache's default size.
                return super.sizeOf(key, bitmap);
            }
        }
    }
}
