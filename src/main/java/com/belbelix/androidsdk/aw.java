package com.belbelix.androidsdk;

/**
 * Receives the events of a {@link VideoView}.
 */
public interface aw {

    /** Impression. */
    void a(VideoModel model);

    /** A progress event was reached, in percent. */
    void a(VideoModel model, int progress);

    /** Playback started in the given view. */
    void a(VideoModel model, VideoView videoView);

    /** Click-through. */
    void b(VideoModel model);

    /** Pause. */
    void c(VideoModel model);

    /** Resume. */
    void d(VideoModel model);

    /** The video could not be played. */
    void a(VideoModel model, Exception exception);

    /** Show this view's video full screen. */
    void a(VideoView videoView, VideoModel model);

    /** Mute. */
    void e(VideoModel model);

    /** Unmute. */
    void f(VideoModel model);

    /** Complete. */
    void g(VideoModel model);
}
