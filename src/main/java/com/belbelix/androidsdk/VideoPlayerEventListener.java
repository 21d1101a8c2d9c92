package com.belbelix.androidsdk;

/**
 * Told when the player learns the size of the video, in pixels.
 */
public interface VideoPlayerEventListener {

    void onVideoSizeChanged(int w, int h);
}
