package com.belbelix.androidsdk;

/**
 * Told whether the video is loading, on every player state change.
 */
public interface VideoLoadingListener {

    void onLoadingChanged(boolean loading);
}
