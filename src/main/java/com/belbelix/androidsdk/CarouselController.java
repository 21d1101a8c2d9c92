/*
 * Loads a batch of ads for a placement and shows up to a configured number of them as a
 * full-screen carousel built from the placement's cached dynamic JSON layout. onAdsLoaded stores
 * the models, prefetches the first ad's icon and image for waterfall responses, and notifies the
 * listener. displayAd builds a CarouselView over the leading models, attaches it to the activity's
 * content view either directly or through a tagged fragment, and reports an impression. The
 * controller is handed to CarouselView as its CarouselListener, and onBindItem fills each slide
 * and wires its close and redirect clicks. closeAd undoes whichever attachment was used and clears
 * layout.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.androidsdk.DynamicConfiguration.Settings;
import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.androidsdk.ui.AdChoicesView;
import com.belbelix.json2view.DynamicViewId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The Carousel Ad Abstraction Layer
 *
 */
public class CarouselController extends BaseController<AdListener> implements CarouselListener {

  /**
   * The tag name of the Interstitial Fragment
   */
  final String fragmentTag = "BELBELIX_INTERSTITIAL_FRAGMENT";
  /**
   * The carousel currently attached by displayAd; null before the first display and after closeAd.
   */
  CarouselView layout;
  /**
   * Read only in displayAd, where it decides whether a short fill logs a warning; it does not
   * change how many slides are shown.
   */
  boolean carousel = true;
  /**
   * Null until the first onAdsLoaded; isReady and displayAd both treat null and empty as not
   * ready.
   */
  List<BaseModel> models = null;

  /**
   * Back closes the ad and is consumed. The layout gets key events only because displayAd() gives it
   * focus.
   */
  View.OnKeyListener keyListener = new View.OnKeyListener() {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        closeAd();
        return true;
      }
      return false;
    }
  };

  /**
   * Attached to every slide's close button in onBindItem, so any slide's close view closes the
   * whole carousel.
   */
  View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      closeAd();
    }
  };

  /**
   * Constructor
   *
   * @param activity The activity
   * @param placementKey The placement key
   * @param adType The type of the ad
   */
  public CarouselController(Activity activity, String placementKey, String adType) {
    super(activity, null, placementKey, adType);
  }

  /**
   * Constructor
   *
   * @param activity The activity
   * @param placementKey The placement key
   * @param operationId The Id of the Operator
   * @param adType The type of the ad
   */
  public CarouselController(Activity activity, String placementKey, String operationId, String adType) {
    super(activity, null, placementKey, operationId, adType);
  }

  @Override
  void onAdsLoaded(boolean hasWaterfall, List<BaseModel> models) {
    // Stored even when empty; displayAd() logs different errors for an empty list and for null.
    this.models = models;
    super.onAdsLoaded(hasWaterfall, models);

    // Only the first ad's icon and image are fetched ahead, and only for waterfall responses. Empty
    // URLs are skipped.
    if (hasWaterfall) {
      // Guards against an empty waterfall list, where there is no first ad to prefetch.
      BaseModel model = models.size() > 0 ? models.get(0) : null;

      if (model != null) {
        if (!TextUtils.isEmpty(model.getIcon().getUrl())) {
          imageManager.load(model.getIcon().getUrl());
        }

        if (!TextUtils.isEmpty(model.getImage().getUrl())) {
          imageManager.load(model.getImage().getUrl());
        }
      }
    }

    // The listener hears onAdLoaded after the prefetch loads are started, whether or not the
    // response had a waterfall.
    AdListener belbelixListener = getListener();
    if (belbelixListener != null) {
      belbelixListener.onAdLoaded();
    }
  }

  @Override
  boolean displayAd() {
    boolean success = false;
    super.displayAd();

    final Activity activity = getActivity();
    // The checks run in order (activity, then null models, then empty models), and only the first
    // failing one logs; every failure path returns false without an impression.
    if (activity == null) {
      BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not displayAd() without a valid Activity");
    }
    else if (models == null) {
      BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Failed to call displayAd() without first load the ads");
    }
    else if (models.size() == 0) {
      BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Failed to call displayAd() without an ad");
    }
    else {
      int fillNumber = DynamicConfiguration.getInteger(placementKey, Settings.carouselLength);
      // Example: with carouselLength 5 and 3 loaded models, the warning is logged, but 3 slides
      // are still shown.
      if (carousel && models.size() < fillNumber) {
        BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Failed to fill all ad slots for Carousel");
      }

      JSONObject jsonObject = LayoutCache.getInstance().getLayout(activity, placementKey);
      // A missing layout makes displayAd return false even though ads are loaded, which isReady
      // checks ahead of time.
      if (jsonObject == null) {
        BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Cannot Create Interstitial without Dynamic Layout");
      }
      else {
        List<BaseModel> slides = new ArrayList<BaseModel>();
        // Slides are the first min(fillNumber, models.size()) models; with fillNumber 3 and 7
        // models, slides get indexes 0 to 2 and the rest stay unused in models.
        for (int i = 0, size = Math.min(fillNumber, models.size()); i < size; i += 1) {
          slides.add(models.get(i));
        }

        layout = new CarouselView(activity, CarouselViews.class, jsonObject, slides, this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setContentDescription("InterstitialDynamicLayout");
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        layout.setOnKeyListener(keyListener);

        // Framework fragments exist only from Honeycomb on, so older devices add the view straight
        // into android.R.id.content, and closeAd mirrors this split when removing it.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
          ViewGroup root = activity.findViewById(android.R.id.content);
          root.addView(layout);
        }
        else {
          InterstitialFragment interstitialFragment = InterstitialFragment.newInstance(layout);
          // The fragment is added under fragmentTag, which closeAd uses to look it up; commit()
          // schedules the transaction instead of running it at once.
          activity.getFragmentManager()
                  .beginTransaction()
                  .add(android.R.id.content, interstitialFragment, fragmentTag)
                  .commit();
        }

        // The impression is reported as soon as the view is attached or the fragment transaction
        // committed, not when the carousel is measured as visible.
        AdListener belbelixListener = getListener();
        if (belbelixListener != null) {
          belbelixListener.onAdImpression();
        }
        success = true;
      }
    }

    return success;
  }

  void closeAd() {
    BelbelixLogger.log(true, BelbelixLogger.Levels.DEBUG, "Funnel|Interstitial_closeAd", null, "placement", placementKey);

    // Either removal can fail when the view or fragment is already gone, so errors are ignored.
    // The listener's onAdClosed() is called even when no ad was shown.
    if (layout != null) {
      try {
        ((ViewGroup)layout.getParent()).removeView(layout);
      } catch (Exception ignored) {}

      // Matches displayAd: fragment removal is tried only where a fragment could have been added.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        try {
          FragmentManager fragmentManager = getActivity().getFragmentManager();
          Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
          if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
          }
        } catch (Exception ignored) {}
      }

      // Cleared so that a later closeAd skips both removal steps.
      layout = null;
    }

    AdListener belbelixListener = getListener();
    if (belbelixListener != null) {
      belbelixListener.onAdClosed();
    }
  }

  @Override
  public ViewabilityConfig getViewabilityConfig() {
    // Unlike InstreamListController's 50, the visible-percentage default here is 100, so the whole
    // ad must be on screen.
    return new ViewabilityConfig(
            DynamicConfiguration.getInteger(placementKey, Settings.visibilityPercentage, 100),
            DynamicConfiguration.getInteger(placementKey, Settings.visibilityMinTime));
  }

  @Override
  public void onBindItem(View view, final BaseModel model, int adapterPosition, int size) {
    // Slide views without a CarouselViews tag skip all binding but still reach trackAdView at the
    // end.
    Object tag = view.getTag();
    if (tag instanceof CarouselViews) {
      final CarouselViews views = (CarouselViews)tag;

      // Every CarouselViews field is null-checked because the dynamic layout may not contain a
      // view for that id.
      if (views.titleView != null) {
        views.titleView.setText(model.getTitle());
      }
      if (views.descriptionView != null) {
        views.descriptionView.setText(model.getDescription());
      }
      if (views.ctaButton != null) {
        views.ctaButton.setText(model.getCtaText());
      }
      if (views.closeButton != null) {
        views.closeButton.setOnClickListener(clickListener);
      }
      if (views.redirectView != null) {
        // A new CarouselClickListener per bind keeps the slide's root view and its model together
        // for onAdClicked.
        views.redirectView.setOnClickListener(new CarouselClickListener(view, model));
      }

      bindMedia(model, views.imageView, views.videoView, views.videoOnlyView);

      if (views.iconView != null) {
        imageManager.load(model.getIcon().getUrl(), views.iconView);
      }

      if (views.ratingView != null && !TextUtils.isEmpty(model.getRatingUrl())) {
        // The rating image is loaded only for a non-empty URL; if loading fails the view becomes
        // INVISIBLE, so it keeps its space in the layout.
        imageManager.load(model.getRatingUrl(), new ImageCallback() {
          @Override
          public void onLoaded(String url, Bitmap bitmap) {
            views.ratingView.setImageBitmap(bitmap);
          }

          @Override
          public void onFailed(String url) {
            views.ratingView.setVisibility(View.INVISIBLE);
          }
        });
      }

      if (views.adChoicesView != null) {
        bindAdChoices(views.adChoicesView, model.getAdChoices());
      }

      // Extras from the model are bound through idMap, the one CarouselViews field without a
      // DynamicViewId.
      bindExtras(view, views.idMap, model.getExtras());
    }

    // Tracking runs for every bound view, tagged or not.
    trackAdView(view, model);
  }

  /**
   * Requests the same count as loadAd(). The two differ only in the boolean passed to loadAds.
   */
  public void fillCarousel() {
    int fillNumber = DynamicConfiguration.getInteger(placementKey, Settings.carouselLength);
    super.loadAds(fillNumber, false);
  }

  @Override
  public void loadAd() {
    // Same count as fillCarousel, but passes true as the second loadAds argument.
    int fillNumber = DynamicConfiguration.getInteger(placementKey, Settings.carouselLength);
    super.loadAds(fillNumber, true);
  }

  /**
   * Will try to display an Interstitial ad
   *
   * @see {@link #isReady()}
   * @return true if the ad was displayed
   */
  public boolean tryDisplayAd() {
    // Public entry point for the package-private displayAd; returns its result unchanged.
    return displayAd();
  }

  /**
   * Loaded ads alone are not enough: the dynamic layout for the placement must also exist, as displayAd()
   * requires.
   */
  public boolean isReady() {
    return (models != null && models.size() > 0) &&
            LayoutCache.getInstance().getLayout(getActivity(), placementKey) != null;
  }

  public void setCarousel(boolean carousel) {
    this.carousel = carousel;
  }

  private Activity getActivity() {
    // Returns null when the context is gone or is not an Activity, which makes displayAd fail and
    // closeAd skip fragment removal through its catch.
    return contextRef != null && contextRef.get() instanceof Activity ? (Activity)contextRef.get() : null;
  }

  /**
   * Sends a redirect click for one slide to onAdClicked with the slide's root view, not the
   * clicked child.
   */
  class CarouselClickListener implements View.OnClickListener {
    View view;
    BaseModel model;

    CarouselClickListener(View view, BaseModel model) {
      this.view = view;
      this.model = model;
    }

    @Override
    public void onClick(View v) {
      // The carousel is closed only when onAdClicked returns true.
      if (onAdClicked(model, view, false, null)) {
        closeAd();
      }
    }
  }

  /**
   * Each annotated field receives the layout view whose dynamic id is given; CarouselView is built
   * with this class, and onBindItem reads an instance from a slide's tag.
   */
  public static class CarouselViews {
    @DynamicViewId(id = "avo_title")
    public TextView titleView;
    @DynamicViewId(id = "avo_description")
    public TextView descriptionView;
    @DynamicViewId(id = "avo_cta_button")
    public TextView ctaButton;
    @DynamicViewId(id = "avo_icon")
    public ImageView iconView;
    @DynamicViewId(id = "avo_video_only")
    public View videoOnlyView;
    @DynamicViewId(id = "avo_video")
    public com.belbelix.androidsdk.VideoView videoView;
    @DynamicViewId(id = "avo_image")
    public ImageView imageView;
    @DynamicViewId(id = "avo_close")
    public View closeButton;
    @DynamicViewId(id = "avo_redirect")
    public View redirectView;
    @DynamicViewId(id = "avo_rating")
    public ImageView ratingView;
    @DynamicViewId(id = "avo_adChoices")
    public AdChoicesView adChoicesView;
    public HashMap<String, Integer> idMap;
  }
}
