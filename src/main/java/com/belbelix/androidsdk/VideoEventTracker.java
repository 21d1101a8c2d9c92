package com.belbelix.androidsdk;

import android.content.Context;

import com.belbelix.vastparser.ErrorCodes;
import com.belbelix.vastparser.VideoEvents;

import java.lang.ref.WeakReference;

/**
 * Video events tracker for Belbelix internal components
 *
 */
public class VideoEventTracker implements aw {
  /**
   * Weak references keep the tracker from holding the context or controller alive. Callbacks that
   * need the controller do nothing once it is collected.
   */
  WeakReference<Context> contextRef;
  WeakReference<BaseController> controllerRef;

  VideoEventTracker(Context context, BaseController controller) {
    this.contextRef = new WeakReference<Context>(context);
    this.controllerRef = new WeakReference<BaseController>(controller);
  }

  @Override
  public void a(VideoModel model) {
    // Every callback ignores a null model.
    if (model != null) {
      AdUtils.sendTrackingUrls(model.l, model.n(), "videoImpression");
    }
  }

  @Override
  public void a(VideoModel model, int progress) {
    if (model != null) {
      AdUtils.sendTrackingUrls(model.c(progress), model.n(), "videoProgress");
    }
  }

  @Override
  public void a(VideoModel model, VideoView videoView) {}

  @Override
  public void b(VideoModel model) {
    if (model != null) {
      // contextRef.get() is passed on even after it has become null.
      AdUtils.a(contextRef.get(), model.k, model.m, model.m(), model.n());
    }
  }

  @Override
  public void c(VideoModel model) {
    if (model != null) {
      AdUtils.sendTrackingUrls(model.a(VideoEvents.pause.name()), model.n(), "videoPaused");
    }
  }

  @Override
  public void d(VideoModel model) {
    if (model != null) {
      AdUtils.sendTrackingUrls(model.a(VideoEvents.resume.name()), model.n(), "videoResumed");
    }
  }

  @Override
  public void a(VideoModel model, Exception exception) {
    if (model != null) {
      AdUtils.sendTrackingUrls(ErrorCodes.getURLs(model.n, ErrorCodes.VIDEO_PLAYER_CANNOT_PLAY),
              model.n(), "videoError");
    }
  }

  @Override
  public void a(VideoView videoView, VideoModel model) {
    if (model != null && controllerRef != null && controllerRef.get() != null) {
      controllerRef.get().a(videoView, model);
    }
  }

  @Override
  public void e(VideoModel model) {
    if (model != null) {
      AdUtils.sendTrackingUrls(model.a("mute"), model.n(), "videoMute");
    }
  }

  @Override
  public void f(VideoModel model) {
    if (model != null) {
      AdUtils.sendTrackingUrls(model.a("unmute"), model.n(), "videoUnmute");
    }
  }

  @Override
  public void g(VideoModel model) {
    if (model != null && controllerRef != null && controllerRef.get() != null) {
      // z() runs on the model before the controller receives model.g.
      model.z();
      controllerRef.get().b(model.g);
    }
  }
}
