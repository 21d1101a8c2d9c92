/*
 * Wraps one MediaPlayer behind the VideoPlayer interface and keeps the caller's play intent, seek
 * target and volume in fields so they can be applied whenever preparation finishes. setDataSource
 * starts asynchronous preparation and reports loading. onPrepared, play, pause and onCompletion
 * then pass raw codes to onPlayerStateChanged, which maps them to a VideoPlayerState and forwards
 * only changes to the state listener. Video size changes go straight to the event listener. The
 * TextureView callbacks only attach or detach the output surface.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays through the platform's MediaPlayer and reports its states in the raw codes of
 * onPlayerStateChanged. A seek or volume set before the media is prepared is applied once it is;
 * duration and position read 0 until then. The TextureView's surface is used once it is available,
 * and let go when it is destroyed or the view is taken away.
 */
public class BaseVideoPlayer
        implements VideoPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Set by onPrepared and cleared by stop and release; it gates every direct MediaPlayer call
     * for volume, seek, start and pause.
     */
    private boolean prepared = false;
    /**
     * Last play or pause intent. onPrepared starts playback when it is true, and it decides
     * PLAYING versus PAUSED for raw state 3.
     */
    private boolean playWhenReady = false;
    /**
     * Last requested seek in milliseconds. It is reissued on each onPrepared, so a seek made while
     * loading takes effect then.
     */
    private long seekPosition = 0;
    private float volume = 1;

    @Nullable
    private VideoPlayerStateListener stateListener;

    @Nullable
    private VideoPlayerEventListener eventListener;

    /**
     * Last dispatched state, null at start, so the first non-null mapped state is always sent.
     */
    private VideoPlayerState state = null;

    @Nullable
    private TextureView textureView;

    public BaseVideoPlayer(@NonNull final Context context) {
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
    }

    @Override
    public void setTextureView(final TextureView textureView) {
        // Passing null detaches: the surface is cleared and the old view's listener removed, so
        // that view's later surface callbacks no longer reach this player.
        if (textureView == null) {
            mediaPlayer.setSurface(null);
            if (this.textureView != null) {
                this.textureView.setSurfaceTextureListener(null);
            }
        } else {
            textureView.setSurfaceTextureListener(this);
            // If the surface texture already exists it is attached now; otherwise
            // onSurfaceTextureAvailable attaches it when it appears.
            if (textureView.getSurfaceTexture() != null) {
                mediaPlayer.setSurface(new Surface(textureView.getSurfaceTexture()));
            }
        }
        this.textureView = textureView;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mediaPlayer.setSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mediaPlayer.setSurface(null);
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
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
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public long getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        if (prepared) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void seekTo(final long timestamp) {
        seekPosition = timestamp;
        if (prepared) {
            // The long is narrowed to the int milliseconds that MediaPlayer.seekTo takes.
            mediaPlayer.seekTo((int) timestamp);
        }
    }

    @Override
    public void setDataSource(final Uri sourceUri, final Context context) {
        try {
            mediaPlayer.setDataSource(context, sourceUri);
        } catch (IOException e) {
            // A failed open comes out as an unchecked exception; prepareAsync is not reached and
            // no state is reported.
            throw new IllegalArgumentException("Could not open " + sourceUri, e);
        }
        mediaPlayer.prepareAsync();
        // Reports LOADING (raw 2) as soon as preparation begins; code 2 maps the same whatever
        // playWhenReady is.
        onPlayerStateChanged(playWhenReady, 2);
    }

    @Override
    public void play() {
        playWhenReady = true;
        if (prepared) {
            mediaPlayer.start();
            // Raw 3 with true maps to PLAYING. Before preparation only the intent is kept, and
            // onPrepared starts playback later.
            onPlayerStateChanged(true, 3);
        }
    }

    @Override
    public void pause() {
        playWhenReady = false;
        if (prepared) {
            mediaPlayer.pause();
            onPlayerStateChanged(false, 3);
        }
    }

    @Override
    public void stop() {
        playWhenReady = false;
        if (prepared) {
            // Clearing prepared first means later play, seek and volume calls only store their
            // values; a stop dispatches no state.
            prepared = false;
            mediaPlayer.stop();
        }
    }

    @Override
    public void release() {
        // With prepared false, the getters return 0 and the other controls only record values
        // instead of touching the released MediaPlayer.
        prepared = false;
        mediaPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        // Pending volume and seek are issued before start. For example, seekTo(5000) made while
        // loading is sent here as seekTo(5000) before playback begins.
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.seekTo((int) seekPosition);
        if (playWhenReady) {
            mediaPlayer.start();
        }
        onPlayerStateChanged(playWhenReady, 3);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Completion reports ENDED (raw 4); playWhenReady is passed but does not affect that code.
        onPlayerStateChanged(playWhenReady, 4);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        if (eventListener != null) {
            eventListener.onVideoSizeChanged(width, height);
        }
    }

    /**
     * Called on each player state change.
     *
     * @param playWhenReady whether playback proceeds once ready
     * @param playbackState the raw playback state (1 idle, 2 loading, 3 ready, 4 ended)
     */
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        VideoPlayerState enginePlayerState = null;
        // Codes outside 1 to 4 leave the mapped state null.
        switch (playbackState) {
            case 1:
                enginePlayerState = VideoPlayerState.IDLE;
                break;
            case 2:
                enginePlayerState = VideoPlayerState.LOADING;
                break;
            case 3:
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
            // Example: after LOADING, a play followed by a pause while still loading sends
            // nothing, and onPrepared then sends PAUSED once.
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
        // The listener is optional; without one the new state is still recorded in the state
        // field.
        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }
}
