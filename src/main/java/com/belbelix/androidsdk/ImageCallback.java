package com.belbelix.androidsdk;

import android.graphics.Bitmap;

/**
 * Receives the result of an ImageManager load: the bitmap on success, or just the URL on failure.
 */
public interface ImageCallback {

    void onLoaded(String url, Bitmap bitmap);

    void onFailed(String url);
}
