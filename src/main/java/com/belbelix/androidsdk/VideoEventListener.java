package com.belbelix.androidsdk;

/**
 * Receives the events of a {@link VideoView}.
 */
public interface VideoEventListener {

    /** Impression. */
    void onImpression(VideoModel model);

    /** A progress event was reached, in percent. */
    void onProgress(VideoModel model, int progress);

    /** Playback started in the given view. */
    void onPlay(VideoModel model, VideoView videoView);

    /** Click-through. */
    void onClickThrough(VideoModel model);

    /** Pause. */
    void onPause(VideoModel model);

    /** Resume. */
    void onResume(VideoModel model);

    /** The video could not be played. */
    void onError(VideoModel model, Exception exception);

    /** Show this view's video full screen. */
    void onFullscreen(VideoView videoView, VideoModel model);

    /** Mute. */
    void onMute(VideoModel model);

    /** Unmute. */
    void onUnmute(VideoModel model);

    /** Complete. */
    void onComplete(VideoModel model);
}
