/*
 * Plays an ad video on a TextureView and reports playback to a VideoTracker. A Runnable re-posts
 * itself on the view every progressInterval milliseconds (500 unless configured). Each run it
 * records the position, sends the impression once, pauses when the view is not visible enough and
 * resumes once it is, and fires start, progress and completion events. The player reports state
 * and size back through the listener callbacks, which set the playerState read by the play and
 * pause checks and the visibilityThreshold used by isFullyVisible. loadVideo must run before the
 * play methods because they read the video model, and getPlayer builds a fresh player after
 * release().
 */
package com.belbelix.androidsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.TextureView;
import android.view.ViewGroup;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.ListIterator;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VideoController implements VideoPlayerStateListener, VideoPlayerEventListener {

    private VideoModel video;
    private VideoPlayerState playerState;
    @NonNull
    TextureView textureView;
    @NonNull
    VideoPlayer player;
    @NonNull
    VideoTracker tracker;
    private int screenHeight = 0;
    private int visibilityThreshold = 0;
    /**
     * Read from configuration once, when the controller is built, with a default of 500 ms.
     */
    private long progressInterval = DynamicConfiguration.getLong("general",
            DynamicConfiguration.Settings.videoPlayerProgressInterval, 500L);
    /**
     * Nothing in this class sets this back to false, so each controller sends at most one
     * impression.
     */
    private boolean impressionSent = false;
    /**
     * Only the updater's visibility pause sets this flag, so only that kind of pause is undone
     * automatically when the view becomes visible again.
     */
    private boolean pausedByVisibility = false;
    private Context context;
    private VideoLoadingListener listener;

    private boolean fullHeight = true;

    public void setListener(VideoLoadingListener listener) {
        this.listener = listener;
    }

    public VideoController(@NonNull TextureView textureView, @NonNull final Context context, @NonNull VideoTracker tracker) {
        this.textureView = textureView;
        this.context = context;
        this.player = new BaseVideoPlayer(context);
        this.player.setTextureView(textureView);
        this.player.setEventListener(this);
        this.player.setStateListener(this);
        this.tracker = tracker;
    }

    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, video +
                    " progressUpdate currentState: " + playerState +
                    " isVideoFullVisibleInScreen: " + isFullyVisible());
            checkImpression();
            final int percentage = updateProgress();
            // Removing before re-posting keeps a single pending copy. The loop keeps running while
            // paused, so visibility is still checked, and it ends only when release or
            // checkCompletion removes it after this re-post.
            textureView.removeCallbacks(this);
            textureView.postDelayed(this, progressInterval);
            // At most one branch runs per tick, and the visibility pause is checked before the
            // skip.
            if (isPlaying() && !isFullyVisible()) {
                BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, "video play is going to autopaused as not visible");
                pausedByVisibility = true;
                pauseWithEvents(true, true, false);
            } else if (pausedByVisibility && isFullyVisible()) {
                pausedByVisibility = false;
                play(true);
            } else if (video.isSkipped() && isPlaying()) {
                pauseWithEvents(true, false, true);
            }

            checkStartEvent(video, percentage);
            //fire every pending progress event whose percentage has been reached
            ListIterator<Integer> trackers = video.getPendingProgressEvents().listIterator();
            while (trackers.hasNext()) {
                int percent = trackers.next();
                if (percentage < percent) {
                    break;
                }
                trackers.remove();
                tracker.onProgress(video, percent);
            }
            checkCompletion(video);
        }
    };

    void release() {
        this.textureView.removeCallbacks(progressUpdater);
        // Clearing playerState makes isPlaying and isPaused false until a new player reports a
        // state.
        playerState = null;
        screenHeight = 0;
        visibilityThreshold = 0;
        if (this.player != null) {
            this.player.stop();
            this.player.setTextureView(null);
            this.player.release();
        }
        // The next getPlayer call builds a new player bound to the same texture view.
        this.player = null;
    }

    void loadVideo(VideoModel videoModel) {
        this.video = videoModel;
        // Stops the previous player and its progress updates before the new source is set; the
        // getPlayer call below then creates a new player.
        release();
        final Uri videoUri = Uri.parse(videoModel.getVideoPath());
        if (videoUri == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Video Error invalid video uri ");
        } else {
            getPlayer().setDataSource(videoUri, textureView.getContext());
            if (videoModel.isMuted()) {
                // mute(false) also tells the tracker, as a mute that is not automatic.
                mute(false);
            }
            // Starts from the position stored in the model, which updateProgress keeps current
            // during playback.
            getPlayer().seekTo(videoModel.getPosition());
            updateProgress();
        }
    }


    /**
     * auto, force and skipped go to the tracker unchanged. The tracker is told before the player
     * pauses.
     */
    void pauseWithEvents(boolean auto, boolean force, boolean skipped) {
        this.tracker.onPause(this.video, auto, force, skipped);
        getPlayer().pause();
    }

    void mute(boolean auto) {
        this.tracker.onMute(this.video, auto);
        getPlayer().setVolume(0);
    }

    void unmute(boolean auto) {
        this.tracker.onUnmute(this.video, auto);
        getPlayer().setVolume(1);
    }

    void play(boolean auto) {
        tracker.onResume(video, auto);
        // After an ended run, playback restarts at zero and every progress event is queued again.
        // They are appended to whatever is still pending.
        if (playerState == VideoPlayerState.ENDED) {
            getPlayer().seekTo(0);
            video.getPendingProgressEvents().addAll(video.getProgressEvents());
        } else {
            getPlayer().seekTo(video.getPosition());
        }
        // Updates are posted before play() so the first tick follows right after playback starts.
        postProgressUpdate();
        getPlayer().play();
    }

    private void postProgressUpdate() {
        BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, video + " postVideoEvent " + playerState);
        textureView.removeCallbacks(progressUpdater);
        textureView.post(progressUpdater);
    }

    void startVideo() {
        this.tracker.onPlay(video);
        postProgressUpdate();
        getPlayer().play();
    }

    boolean isPlaying() {
        return playerState == VideoPlayerState.PLAYING;
    }

    boolean isPaused() {
        return playerState == VideoPlayerState.PAUSED;
    }

    void pause() {
        // PAUSED is set at once instead of waiting for the player's callback, so isPaused is true
        // right after this call.
        this.playerState = VideoPlayerState.PAUSED;
        pauseWithEvents(false, false, false);
    }


    void setFullHeight(boolean fullHeight) {
        this.fullHeight = fullHeight;
    }

    @Override
    public void onStateChanged(VideoPlayerState state) {
        BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, video + " onStateChanged " + playerState);
        // The log above prints the previous state, because it runs before this assignment.
        this.playerState = state;
        notifyListener(state);
    }

    private void notifyListener(VideoPlayerState state) {
        if (listener != null) {
            // The listener only learns whether the new state is LOADING.
            listener.onLoadingChanged(state == VideoPlayerState.LOADING);
        }
    }

    @Override
    public void onVideoSizeChanged(int w, int h) {
        BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, "onVideoSizeChanged-> : " + w + " , " + h);
        try {
            screenHeight = AdUtils.getScreenHeight(textureView.getContext());
            int videoWidth;
            final int orientation = textureView.getContext().getResources().getConfiguration().orientation;
            ViewGroup.LayoutParams params = textureView.getLayoutParams();

            // Landscape fits the height and derives the width from the aspect ratio; for example,
            // a 1080 px screen minus a 300 px dpToPx(100) gives 780, and a 1280x720 video then
            // gets a width of (int)(780*1280/720) = 1386.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int videoHeight;
                if (video.isFullscreen()) {
                    videoHeight = screenHeight;
                } else if (fullHeight) {
                    // isFullscreen() is already false in this branch, so the value of dpToPx(100.0F)
                    // is always subtracted.
                    videoHeight = screenHeight - ((video.isFullscreen()) ? 0 : AdUtils.dpToPx(100.0F, textureView.getContext()));
                } else {
                    videoHeight = textureView.getMeasuredHeight();
                }
                videoWidth = (int) (videoHeight * (w * 1.0f) / h);
                params.height = videoHeight;
                params.width = videoWidth;
            } else {
                videoWidth = textureView.getMeasuredWidth();
                params.width = videoWidth;
                // Portrait fits the width; for example, a measured width of 1080 and a 1280x720
                // video give a height of (int)(1080*720/1280) = 607.
                params.height = (int) (videoWidth * (h * 1.0f) / w);
                BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, "video play setting height static");
            }
            // The threshold is the configured percentage of the final height; for example, 50 with
            // a height of 607 gives (int)(30350/100.0f) = 303 px.
            visibilityThreshold = (int) (params.height * DynamicConfiguration.getInteger(
                    "general",
                    DynamicConfiguration.Settings.videoVisibilityPercentage) / 100.0f);

            //save to model the final size.
            video.setWidth(params.width);
            video.setHeight(params.height);
            tracker.onSizeChanged(params.width, params.height);
            textureView.setLayoutParams(params);
            textureView.requestLayout();
        } catch (Exception ex) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Fail to resize VideoView", ex);
        }
    }

    int updateProgress() {
        final long duration = getPlayer().getDuration();
        final long currentPosition = getPlayer().getPosition();
        // The float result is truncated; for example, 3700 ms of 15000 gives 24. A zero duration
        // gives NaN or infinity, which the cast turns into 0 or Integer.MAX_VALUE.
        final int percentage = (int) (100.0F * currentPosition / duration);
        if (video != null) {
            video.setPosition(currentPosition);
        }
        tracker.onPositionChanged(currentPosition, duration);
        return percentage;
    }

    boolean isFullyVisible() {
        boolean isVideoVisibleInScreen = false;
        if (textureView.isAvailable()) {
            Rect videoLocation = new Rect();
            textureView.getGlobalVisibleRect(videoLocation);
            // The visible rect is clamped to the screen's vertical range before it is measured;
            // for example, with screenHeight 1920, a rect from 1700 to 2300 counts as 220 px.
            int top = videoLocation.top < 0 ? 0 : videoLocation.top;
            int bottom = videoLocation.bottom > screenHeight ? screenHeight : videoLocation.bottom;
            final int visibleHeight = Math.abs(top - bottom);
            isVideoVisibleInScreen = visibleHeight >= visibilityThreshold && top <= screenHeight && top >= 0;
        }
        return isVideoVisibleInScreen;
    }

    private void checkCompletion(VideoModel model) {
        final long pos = model.getPosition();
        long duration = getPlayer().getDuration();
        // Completion needs a positive duration. It stops the updater and tells the tracker, but
        // does not pause the player itself.
        if (duration > 0 && pos >= duration) {
            BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, "duration: " + duration + " currentPosition: " + pos);
            textureView.removeCallbacks(progressUpdater);
            tracker.onComplete(model);
        }
    }

    void checkImpression() {
        // Requires the view to show at least visibilityThreshold pixels and playback to have moved
        // past zero.
        if (!impressionSent && isFullyVisible() && video.getPosition() > 0) {
            impressionSent = true;
            tracker.onImpression(video);
        }
    }

    private void checkStartEvent(VideoModel video, int percentage) {
        //check start events
        if (!video.isStartTracked()) {
            final int startEventLocation = AdUtils.getEventOffset(
                    AdUtils.stripVideoPrefix("videoStart"), video.trackingEvents);
            // An offset of -1 means the tracking events have no start event, so no start is
            // reported; otherwise start fires once the percentage reaches that offset.
            if (startEventLocation != -1 && percentage >= startEventLocation) {
                tracker.onStart(video);
            }
        }
    }

    boolean isPlayingModel(VideoModel model) {
        // Compares by reference, so an equal but different model instance does not count as
        // playing.
        return video == model && isPlaying();
    }

    VideoPlayer getPlayer() {
        // Rebuilds the player with the same wiring as the constructor, which is how playback
        // continues after release() set player to null.
        if (player == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, video + " videoplayer is null creating new instance");
            player = new BaseVideoPlayer(context);
            this.player.setTextureView(textureView);
            this.player.setEventListener(this);
            this.player.setStateListener(this);
        }
        return player;
    }


}
