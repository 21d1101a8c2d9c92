package com.belbelix.androidsdk;

import android.util.LruCache;

/**
 * An LruCache whose budget is given in kilobytes. Subclasses weigh entries in bytes, so the
 * budget is converted to bytes here.
 */
class MemoryCache<K, V> extends LruCache<K, V> {

    MemoryCache(int maxSizeKb) {
        super(maxSizeKb * 1024);
    }
}
