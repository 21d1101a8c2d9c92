package com.belbelix.androidsdk;

/**
 * Playback events a {@link VideoController} reports. The auto flags tell whether the SDK, not the
 * user, caused the change.
 */
public interface VideoTracker {

    void onImpression(VideoModel model);

    void onPlay(VideoModel model);

    void onStart(VideoModel model);

    /**
     * @param percent the progress event reached, in percent of the duration
     */
    void onProgress(VideoModel model, int percent);

    void onPause(VideoModel model, boolean auto, boolean force, boolean skipped);

    void onResume(VideoModel model, boolean auto);

    void onMute(VideoModel model, boolean auto);

    void onUnmute(VideoModel model, boolean auto);

    void onComplete(VideoModel model);

    void onSizeChanged(int width, int height);

    void onPositionChanged(long position, long duration);
}
