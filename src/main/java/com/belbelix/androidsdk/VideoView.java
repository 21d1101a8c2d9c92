package com.belbelix.androidsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.belbelix.androidsdk.logging.BelbelixLogger;

/**
 * Plays the video of one ad in a TextureView and hands the playback events on to a {@link VideoEventListener}.
 * Events are dropped while no tracker is set or no model is bound.
 */
public class VideoView extends FrameLayout implements VideoTracker {

    private final TextureView textureView;
    private final VideoController controller;
    private VideoEventListener tracker;
    private VideoModel model;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTag("video_view");
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller = new VideoController(textureView, context, this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tracker != null && model != null) {
                    tracker.onClickThrough(model);
                }
            }
        });
    }

    void setTracker(VideoEventListener tracker) {
        this.tracker = tracker;
    }

    /**
     * Binds a video. It starts playing only when it has a downloaded file; otherwise the model is
     * just kept.
     */
    void bindVideo(VideoModel model) {
        this.model = model;
        if (model == null || TextUtils.isEmpty(model.getVideoPath())) {
            return;
        }
        try {
            controller.loadVideo(model);
            controller.startVideo();
        } catch (Exception ex) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Fail to play video", ex);
            if (tracker != null) {
                tracker.onError(model, ex);
            }
        }
    }

    private boolean canReport(VideoModel model) {
        return tracker != null && model != null;
    }

    @Override
    public void onImpression(VideoModel model) {
        if (canReport(model)) {
            tracker.onImpression(model);
        }
    }

    @Override
    public void onPlay(VideoModel model) {
        if (canReport(model)) {
            tracker.onPlay(model, this);
        }
    }

    @Override
    public void onStart(VideoModel model) {
        // Marked even without a tracker, so the controller does not ask again on every tick.
        if (model != null) {
            model.setStartTracked(true);
        }
        // Start is the 0 % progress event.
        if (canReport(model)) {
            tracker.onProgress(model, 0);
        }
    }

    @Override
    public void onProgress(VideoModel model, int percent) {
        if (canReport(model)) {
            tracker.onProgress(model, percent);
        }
    }

    @Override
    public void onPause(VideoModel model, boolean auto, boolean force, boolean skipped) {
        if (canReport(model)) {
            tracker.onPause(model);
        }
    }

    @Override
    public void onResume(VideoModel model, boolean auto) {
        if (canReport(model)) {
            tracker.onResume(model);
        }
    }

    @Override
    public void onMute(VideoModel model, boolean auto) {
        if (canReport(model)) {
            tracker.onMute(model);
        }
    }

    @Override
    public void onUnmute(VideoModel model, boolean auto) {
        if (canReport(model)) {
            tracker.onUnmute(model);
        }
    }

    @Override
    public void onComplete(VideoModel model) {
        if (canReport(model)) {
            tracker.onComplete(model);
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // No VideoEventListener event for a size change.
    }

    @Override
    public void onPositionChanged(long position, long duration) {
        // No VideoEventListener event for a position change.
    }
}
