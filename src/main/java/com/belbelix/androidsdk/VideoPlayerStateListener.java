package com.belbelix.androidsdk;

/**
 * Told each time the player's state changes.
 */
public interface VideoPlayerStateListener {

    void onStateChanged(VideoPlayerState state);
}
