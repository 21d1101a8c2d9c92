package com.belbelix.androidsdk;

import android.content.Context;
import android.net.Uri;
import android.view.TextureView;

/**
 * A video player drawing into a TextureView. It reports state changes and video size changes to
 * its listeners. Times are in milliseconds.
 */
public interface VideoPlayer {

    void setTextureView(TextureView textureView);

    void setStateListener(VideoPlayerStateListener listener);

    void setEventListener(VideoPlayerEventListener listener);

    long getDuration();

    long getPosition();

    /**
     * @param volume 0 is silent, 1 is full volume
     */
    void setVolume(float volume);

    void seekTo(long timestamp);

    void setDataSource(Uri sourceUri, Context context);

    void play();

    void pause();

    void stop();

    void release();
}
