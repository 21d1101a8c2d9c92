/*
 * Downloads ad videos into a "video" folder under the app cache and reports the outcome to a
 * listener for each ad. loadModel reports success at once when the model's video file already
 * exists. Otherwise it starts a VideoDownloadTask with this cache as that task's listener and
 * remembers the caller's listener by ad id. onSuccess and onError pass the result to that listener
 * and then forget it. Files older than one day are deleted when the cache is created.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.text.TextUtils;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

class VideoCache implements VideoDownloadTask.Listener {

    final File cacheDir;

    /**
     * Holds one listener per ad id only while that ad's download is running; a key's presence is
     * also what marks the download as started.
     */
    HashMap<String, VideoDownloadTask.Listener> callbacks = new HashMap<>();

    public VideoCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "video");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // The cutoff is now minus 24 hours; for example, a file modified 25 hours ago is deleted
        // and one modified 23 hours ago is kept.
        deleteOldFiles(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
    }

    void loadModel(BaseModel model, VideoDownloadTask.Listener listener, AdListener adListener) {
        if (model == null || !model.hasVideo()) {
            return;
        }
        final VideoModel videoModel = model.getVideo();
        if (videoModel == null || TextUtils.isEmpty(videoModel.getVideoPath()) ||
                !new File(videoModel.getVideoPath()).exists()) {
            // A second load for the same id while its download runs starts no new task, but it
            // replaces the stored listener, so only the latest caller hears the result.
            if (!callbacks.containsKey(model.getId())) {
                //prevent start 2 downloads
                new VideoDownloadTask(this, cacheDir, adListener).startTask(model);
            }
            callbacks.put(model.getId(), listener);
        } else if (listener != null) {
            // With a null listener, an already cached video is not reported to anyone.
            listener.onSuccess(model);
        }
    }

    @Override
    public void onSuccess(BaseModel model) {
        VideoDownloadTask.Listener listener = callbacks.get(model.getId());
        if (listener != null) {
            listener.onSuccess(model);
        }
        callbacks.remove(model.getId());
    }

    @Override
    public void onError(VideoDownloadTask.DownloadException ex) {
        if (ex != null) {
            final BaseModel model = ex.getModel();
            // The model is marked as failed before the listener is told, so the listener already
            // sees the failed state.
            model.onVideoFailed();
            VideoDownloadTask.Listener listener = callbacks.get(model.getId());
            if (listener != null) {
                listener.onError(ex);
            }
            callbacks.remove(model.getId());
        }
    }

    void deleteOldFiles(long date) {
        try {
            // listFiles can return null when the folder cannot be read; the exception from the
            // loop is then caught and logged below.
            File[] files = cacheDir.listFiles();
            for (File file : files) {
                //check files on last modified time
                if (date - file.lastModified() > 0) {
                    file.delete();
                }
            }
        } catch (Exception ex) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Error while deleting video files", ex);
        }
    }

    void clearCallbacks() {
        callbacks.clear();
    }
}
