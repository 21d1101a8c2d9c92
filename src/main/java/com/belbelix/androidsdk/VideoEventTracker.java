/*
 * Turns video player callbacks into tracking: impression, progress, pause, resume, mute, unmute
 * and error each send the model's URLs for that event through AdUtils.sendTrackingUrls with a
 * label, click-through opens the landing page, and fullscreen and completion are passed to the
 * controller. Every callback with a null model does nothing.
 */
package com.belbelix.androidsdk;

import android.content.Context;

import com.belbelix.vastparser.ErrorCodes;
import com.belbelix.vastparser.VideoEvents;

import java.lang.ref.WeakReference;

/**
 * Video events tracker for Belbelix internal components
 *
 */
public class VideoEventTracker implements VideoEventListener {
  /**
   * Both references are weak, so the tracker does not keep the context or controller alive; the
   * fullscreen and completion callbacks are dropped once the controller is gone.
   */
  WeakReference<Context> contextRef;
  WeakReference<BaseController> controllerRef;

  VideoEventTracker(Context context, BaseController controller) {
    this.contextRef = new WeakReference<Context>(context);
    this.controllerRef = new WeakReference<BaseController>(controller);
  }

  @Override
  public void onImpression(VideoModel model) {
    if (model != null) {
      AdUtils.sendTrackingUrls(model.l, model.getProvider(), "videoImpression");
    }
  }

  @Override
  public void onProgress(VideoModel model, int progress) {
    if (model != null) {
      // Only the URLs the model returns for this progress value are sent.
      AdUtils.sendTrackingUrls(model.getProgressUrls(progress), model.getProvider(), "videoProgress");
    }
  }

  @Override
  public void onPlay(VideoModel model, VideoView videoView) {}

  @Override
  public void onClickThrough(VideoModel model) {
    if (model != null) {
      AdUtils.openLandingPage(contextRef.get(), model.k, model.m, model.getOwner(), model.getProvider());
    }
  }

  @Override
  public void onPause(VideoModel model) {
    if (model != null) {
      AdUtils.sendTrackingUrls(model.getEventUrls(VideoEvents.pause.name()), model.getProvider(), "videoPaused");
    }
  }

  @Override
  public void onResume(VideoModel model) {
    if (model != null) {
      AdUtils.sendTrackingUrls(model.getEventUrls(VideoEvents.resume.name()), model.getProvider(), "videoResumed");
    }
  }

  @Override
  public void onError(VideoModel model, Exception exception) {
    if (model != null) {
      // The same cannot-play error code is reported whatever exception the player gave.
      AdUtils.sendTrackingUrls(ErrorCodes.getURLs(model.n, ErrorCodes.VIDEO_PLAYER_CANNOT_PLAY),
              model.getProvider(), "videoError");
    }
  }

  @Override
  public void onFullscreen(VideoView videoView, VideoModel model) {
    // Forwarded only while the controller is still reachable.
    if (model != null && controllerRef != null && controllerRef.get() != null) {
      controllerRef.get().showFullscreen(videoView, model);
    }
  }

  @Override
  public void onMute(VideoModel model) {
    if (model != null) {
      AdUtils.sendTrackingUrls(model.getEventUrls("mute"), model.getProvider(), "videoMute");
    }
  }

  @Override
  public void onUnmute(VideoModel model) {
    if (model != null) {
      AdUtils.sendTrackingUrls(model.getEventUrls("unmute"), model.getProvider(), "videoUnmute");
    }
  }

  @Override
  public void onComplete(VideoModel model) {
    if (model != null && controllerRef != null && controllerRef.get() != null) {
      // The model is rewound before the controller receives model.g.
      model.rewind();
      controllerRef.get().closeFullscreenVideo(model.g);
    }
  }
}
