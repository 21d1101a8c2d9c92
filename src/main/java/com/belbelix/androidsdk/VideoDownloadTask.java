package com.belbelix.androidsdk;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the video of one ad into the cache directory, named by the SHA-1 of its URL. The
 * listener is called on the main thread, with onSuccess or onError exactly once.
 */
class VideoDownloadTask {

    interface Listener {
        void onSuccess(BaseModel model);

        void onError(DownloadException e);
    }

    static class DownloadException extends Exception {
        private final BaseModel model;

        DownloadException(BaseModel model, String message, Throwable cause) {
            super(message, cause);
            this.model = model;
        }

        BaseModel getModel() {
            return model;
        }
    }

    private final Listener listener;
    private final File cacheDir;

    /**
     * A failed download is not an ad failure, so the adListener is not used.
     */
    VideoDownloadTask(Listener listener, File cacheDir, AdListener adListener) {
        this.listener = listener;
        this.cacheDir = cacheDir;
    }

    /**
     * Even a missing URL is reported from the task, so the listener is never called before this
     * returns.
     */
    void startTask(final BaseModel model) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return download(model);
                } catch (DownloadException ex) {
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof File) {
                    model.getVideo().setVideoPath(((File) result).getAbsolutePath());
                    listener.onSuccess(model);
                } else {
                    DownloadException ex = (DownloadException) result;
                    BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Fail to download video", ex,
                            "id", model.getId());
                    listener.onError(ex);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes to a temporary file first, so a partial download never carries the final name.
     */
    private File download(BaseModel model) throws DownloadException {
        final VideoModel video = model.getVideo();
        final String url = video == null ? null : video.getMediaUrl();
        if (TextUtils.isEmpty(url)) {
            throw new DownloadException(model, "No video url", null);
        }
        final File file = new File(cacheDir, AdUtils.sha1(url));
        final File temp = new File(cacheDir, file.getName() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final int status = connection.getResponseCode();
            if (status >= 400) {
                throw new DownloadException(model, "Server response " + status + " for " + url, null);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot rename " + temp + " to " + file);
            }
            return file;
        } catch (DownloadException ex) {
            throw ex;
        } catch (Exception ex) {
            temp.delete();
            throw new DownloadException(model, "Fail to download " + url, ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
