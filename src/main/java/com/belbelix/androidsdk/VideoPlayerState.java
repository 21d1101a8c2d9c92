package com.belbelix.androidsdk;

/**
 * States a {@link VideoPlayer} reports to its {@link VideoPlayerStateListener}.
 */
public enum VideoPlayerState {
    IDLE,
    LOADING,
    PLAYING,
    PAUSED,
    ENDED
}
