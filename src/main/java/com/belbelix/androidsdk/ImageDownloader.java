package com.belbelix.androidsdk;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes one image URL off the main thread, then reports the result to its
 * listener on the main thread.
 */
class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

    interface Listener {
        void onImageLoaded(String url, Bitmap bitmap);

        void onImageError(String url, String description, Throwable throwable);
    }

    private final Listener listener;
    private String url;
    private Throwable error;

    ImageDownloader(Listener listener) {
        this.listener = listener;
    }

    /**
     * Redirects are followed by HttpURLConnection's default. A status of 400 or more, or data
     * that does not decode, leaves a kept exception and a null bitmap.
     */
    @Override
    protected Bitmap doInBackground(String... params) {
        url = params.length > 0 ? params[0] : null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP status " + status);
            }
            InputStream in = connection.getInputStream();
            try {
                Bitmap bitmap = ImageManager.decodeScaled(in);
                if (bitmap == null) {
                    throw new IOException("Could not decode");
                }
                return bitmap;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            error = e;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (listener == null) {
            return;
        }
        if (bitmap != null) {
            listener.onImageLoaded(url, bitmap);
        } else {
            listener.onImageError(url, error != null ? error.getMessage() : "Could not load", error);
        }
    }
}
