package com.belbelix.androidsdk;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.TextureView;

/**
 * Only state mapping and listener dispatch do anything here; duration and position always read 0.
 */
public class BaseVideoPlayer
        implements VideoPlayer {

    @Nullable
    private VideoPlayerStateListener stateListener;

    @Nullable
    private VideoPlayerEventListener eventListener;

    private VideoPlayerState state = null;

    public BaseVideoPlayer(@NonNull final Context context) {

    }

    @Override
    public void setTextureView(final TextureView textureView) {

    }

    @Override
    public void setStateListener(@Nullable final VideoPlayerStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setEventListener(@Nullable final VideoPlayerEventListener listener) {
        eventListener = listener;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public void setVolume(float volume) {

    }

    @Override
    public void seekTo(final long timestamp) {

    }

    @Override
    public void setDataSource(final Uri sourceUri, final Context context) {

    }

    @Override
    public void play() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void release() {

    }

    /**
     * Called on each player state change.
     *
     * @param playWhenReady whether playback proceeds once ready
     * @param playbackState the raw playback state (1 idle, 2 loading, 3 ready, 4 ended)
     */
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        // Codes outside 1 to 4 leave the state null, which is dispatched as a change if a real
        // state was current.
        VideoPlayerState enginePlayerState = null;
        switch (playbackState) {
            case 1:
                enginePlayerState = VideoPlayerState.IDLE;
                break;
            case 2:
                enginePlayerState = VideoPlayerState.LOADING;
                break;
            case 3:
                // Ready maps to PLAYING or PAUSED by playWhenReady, so toggling it while ready
                // dispatches each change.
                if (playWhenReady) {
                    enginePlayerState = VideoPlayerState.PLAYING;
                } else {
                    enginePlayerState = VideoPlayerState.PAUSED;
                }
                break;
            case 4:
                enginePlayerState = VideoPlayerState.ENDED;
                break;
        }
        // dispatch only change
        if (this.state != enginePlayerState) {
            this.state = enginePlayerState;
            dispatchState(enginePlayerState);
        }

    }

    /**
     * Dispatch state.
     *
     * @param state the state
     */
    private void dispatchState(final VideoPlayerState state) {
        // Without a state listener the change is still recorded in state, just not reported.
        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }
}
