/*
 * Interleaves ads into a host list: ad positions come from positionStart and positionFrequency,
 * loaded ads wait in a FIFO pool, and a pooled ad is pinned to a list position the first time
 * isAdPosition is asked about that slot. The InstreamAdapterSource supplies the host list's
 * counts, ids and view types, and notifyDataChanged calls its refresh. availableSlots throttles
 * loading: each successful load shrinks it by slotsDecrease down to 1, a failure sets it to -1,
 * and refreshConfig resets it to slotsMax. Any change of start or frequency clears the pinned ads,
 * and toOriginalPosition maps a list position back by subtracting the ads pinned before it.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;

import com.belbelix.androidsdk.DynamicConfiguration.Settings;
import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.inappertising.ads.ad.models.Ad;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TreeMap;

public class InstreamListController extends BaseController<InstreamAdListener> {
  /**
   * These stay null unless the configuration holds a value, because refreshConfig passes each
   * current value as the lookup default.
   */
  Integer slotsMax = null;
  Integer slotsMin = null;
  /**
   * positionStart is the list position of the first ad; positionFrequency is the step between ads,
   * stored as the item gap plus one, with 0 meaning a single ad.
   */
  int positionStart = 1;
  int positionFrequency = 5;
  Integer slotsDecrease = null;
  /**
   * The count the next loadAds() call requests.
   */
  Integer availableSlots = null;

  /**
   * A TreeMap keyed by list position lets subMap count the ads placed before any position.
   */
  TreeMap<Integer, BaseModel> adsByPosition = new TreeMap<Integer, BaseModel>();
  Queue<BaseModel> adPool = new LinkedList<BaseModel>();
  ViewBinder viewBinder = null;

  InstreamAdapterSource listener;

  public InstreamListController(Activity activity, String placementKey, String adType,
                         InstreamAdapterSource listener) {
    super(activity, null, placementKey, adType);
    this.listener = listener;
    // Reads the placement's configuration before availableSlots is taken from slotsMax.
    refreshConfig();
    availableSlots = slotsMax;
  }

  public void setPlacement(int posStart, int freq) {
    // A negative start rejects the whole call, so the frequency is not applied either.
    if (posStart < 0) {
      BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Failed to set starting position: value was negative. " +
          "The default value " + positionStart + " was used instead");
    } else {
      positionStart = posStart;
      // The placed ads no longer fit the new spacing.
      adsByPosition.clear();
      notifyDataChanged();
      if (freq < 0) {
        BelbelixLogger.log(BelbelixLogger.Levels.WARN, "Failed to set frequency: value was negative. " +
            "The default value " + positionFrequency + " was used instead");
      } else {
        if (freq == 0) {
          positionFrequency = 0;
        } else {
          // freq counts the items between two ads: with start 1 and freq 4, the step is 5 and ads
          // go at 1, 6, 11.
          positionFrequency = freq + 1;
        }
        // Configured values are read again afterward and take precedence over the values just set.
        refreshConfig();
      }
    }
  }

  void loadAds() {
    if (TextUtils.isEmpty(placementKey)) {
      BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "The placement key is missing.");
    } else {
      // Example: with room for 10 ads, 4 already placed and availableSlots 3, the request is for
      // 3; after a failure, availableSlots stays -1 until refreshConfig resets it.
      availableSlots = Math.min(getMaxAdCount() - adsByPosition.size(), availableSlots);
      loadAds(availableSlots, true);
    }
  }

  @Override
  void onAdsLoaded(boolean hasWaterfall, List<BaseModel> models) {
    super.onAdsLoaded(hasWaterfall, models);

    if (viewBinder == null) {
      // Built from the dynamic layout only if setLayoutIds has not already installed an XmlAdView.
      viewBinder = new DynamicAdView(this, LayoutCache.getInstance().getLayout(contextRef.get(), placementKey));
    }

    // New models only join the pool; they get a list position later, in moveAdFromPool.
    for (BaseModel model : models) {
      adPool.add(model);
    }

    refreshConfig();
    notifyDataChanged();
    // refreshConfig has just reset availableSlots to slotsMax, so this yields max(slotsMax -
    // slotsDecrease, 1); with slotsMax 5 and slotsDecrease 2 it is 3.
    availableSlots = Math.max(availableSlots - slotsDecrease, 1);

    InstreamAdListener belbelixListener = getListener();
    if (belbelixListener != null) {
      belbelixListener.onAdLoaded();
    }
  }

  @Override
  void onAdsFailed(BidRequest bidRequest, AdError error, Exception exception) {
    super.onAdsFailed(bidRequest, error, exception);

    availableSlots = -1;
  }

  @Override
  public ViewabilityConfig getViewabilityConfig() {
    // Half the ad must be visible by default, unlike the carousel's 100.
    return new ViewabilityConfig(
            DynamicConfiguration.getInteger(placementKey, Settings.visibilityPercentage, 50),
            DynamicConfiguration.getInteger(placementKey, Settings.visibilityMinTime));
  }

  public void trimAds() {
    try {
      // drop the ads placed beyond the end of the wrapped list
      adsByPosition = new TreeMap<Integer, BaseModel>(adsByPosition.subMap(0, listener.getOriginalCount() + 1));
    } catch (Exception e) {adsByPosition.clear();}
  }

  void notifyDataChanged() {
    // In InstreamRecyclerAdapter this posts notifyDataSetChanged to a main-thread Handler.
    listener.refresh();
  }

  int toOriginalPosition(int position) {
    // Example: start 1 with ads at 1 and 6, so list position 8 has two ads before it and maps to
    // host position 6; positions before start map to themselves.
    return (adsByPosition.size() == 0) || (position < positionStart) ? position :
            position - adsByPosition.subMap(0, position).size();
  }

  boolean isAdPosition(int position) {
    // With frequency 0 only positionStart qualifies; otherwise with start 1 and frequency 5,
    // positions 1, 6, 11 and so on qualify.
    boolean isAdPosition = positionFrequency == 0 ? position - positionStart == 0 :
            position >= positionStart && (position - positionStart) % positionFrequency == 0;
    // False when ad is at the end of list.
    if (position == getMaxAdCount() + listener.getOriginalCount()) {
      isAdPosition = false;
    }

    // Asking about an empty ad slot pins the next pooled ad there, so a view-type query can change
    // the list and trigger a refresh.
    if (isAdPosition && !adsByPosition.containsKey(position)) {
      moveAdFromPool(position);
    }

    // True only when an ad really sits at the slot; with an empty pool the slot shows a host item.
    return isAdPosition && adsByPosition.containsKey(position);
  }

  void moveAdFromPool(int position) {
    if (!adPool.isEmpty()) {
      BaseModel model = adPool.poll();
      adsByPosition.put(position, model);
      notifyDataChanged();

      BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, "Funnel|moveAdFromPoolToList", null,
              "position", Integer.toString(position), "model", model.getId());
    }

    // The pool is refilled whenever it holds slotsMin or fewer ads, checked after every placement
    // attempt.
    if (adPool.size() <= slotsMin) {
      loadAds();
    }
  }

  @Override
  boolean onAdClicked(final BaseModel model, final View view, boolean zoom, final Ad mediaData) {
    // Ads without video take the ordinary click path.
    if (!model.hasVideo()) {
      return super.onAdClicked(model, view, false, null);
    }
    else if (DynamicConfiguration.getBoolean("general", Settings.videoSupportOnList, false) && !viewBinder.hasVideo(view)) {
      VideoDownloadTask.Listener listener = new VideoDownloadTask.Listener() {
        @Override
        public void onSuccess(BaseModel model) {
          InstreamListController.this.showFullscreenVideo(model.getVideo());
        }

        @Override
        public void onError(VideoDownloadTask.DownloadException e) {
          // bind the ad again after the video failed to load
          InstreamListController.this.onAdClicked(model, view, false, null);
          BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Fail to load Video for List", e);
        }
      };

      videoCache.loadModel(model, listener, getListener());
      return true;
    }
    else {
      // Otherwise the video is marked skipped before the ordinary click.
      VideoModel videoModel = model.getVideo();
      if (videoModel != null) {
        videoModel.markSkipped();
      }
      return super.onAdClicked(model, view, false, null);
    }
  }

  boolean hasAdAt(int position) {
    return adsByPosition.containsKey(position);
  }

  @Override
  public void release() {
    super.release();
    if (adsByPosition != null) {
      adsByPosition.clear();
    }
    if (adPool != null) {
      adPool.clear();
    }
    if (viewBinder != null) {
      viewBinder.recycle();
    }
    notifyDataChanged();
  }

  public void bindAdAt(View view, int position) {
    // Positions without a pinned ad are left unbound.
    if (hasAdAt(position)) {
      BaseModel model = adsByPosition.get(position);

      final VideoView videoView = view.findViewWithTag("video_view");
      if (videoView != null) {
        videoView.bindVideo(model.getVideo());
      }

      // Needs viewBinder, which onAdsLoaded or setLayoutIds sets.
      viewBinder.bindView(view, model);
      trackAdView(view, model);
    }
  }

  public void setLayoutIds(@LayoutRes int layoutResId, @IdRes int belbelixIconViewId,
                           @IdRes int belbelixRatingViewId, @IdRes int belbelixVideoOnlyLayoutId,
                           @IdRes int belbelixCtaButtonId, @IdRes int belbelixTitleId,
                           @IdRes int belbelixDescriptionId, @IdRes int belbelixVideoId) {
    // This overload passes View.NO_ID for the ad-choices view.
    viewBinder = new XmlAdView(this, layoutResId, belbelixVideoOnlyLayoutId, belbelixTitleId, belbelixDescriptionId,
            belbelixIconViewId, belbelixRatingViewId, belbelixCtaButtonId, belbelixVideoId, View.NO_ID);
  }

  public void setLayoutIds(@LayoutRes int layoutResId, @IdRes int belbelixIconViewId,
                           @IdRes int belbelixRatingViewId, @IdRes int belbelixVideoOnlyLayoutId,
                           @IdRes int belbelixCtaButtonId, @IdRes int belbelixTitleId,
                           @IdRes int belbelixDescriptionId, @IdRes int belbelixVideoId, @IdRes int belbelixAdChoicesViewId) {
    viewBinder = new XmlAdView(this, layoutResId, belbelixVideoOnlyLayoutId, belbelixTitleId, belbelixDescriptionId,
            belbelixIconViewId, belbelixRatingViewId, belbelixCtaButtonId, belbelixVideoId, belbelixAdChoicesViewId);
  }

  void refreshConfig() {
    Integer oldStart = positionStart;
    Integer oldFreq = positionFrequency;

    slotsMax = DynamicConfiguration.getInteger(placementKey, Settings.slotsMax, slotsMax);
    slotsMin = DynamicConfiguration.getInteger(placementKey, Settings.slotsMin, slotsMin);
    slotsDecrease = DynamicConfiguration.getInteger(placementKey, Settings.slotsDecrease, slotsDecrease);
    positionStart = DynamicConfiguration.getInteger(placementKey, Settings.positionStart, positionStart);
    // Because the field holds gap + 1, the default passes gap and the 1 is added back: a field of
    // 5 gives a default of 4, which comes back as 5.
    positionFrequency = DynamicConfiguration.getInteger(placementKey, Settings.positionFreq, positionFrequency - 1) + 1;
    availableSlots = slotsMax;

    // A new start or frequency invalidates every pinned position, so placed ads are dropped and
    // the list refreshes.
    if (oldStart != positionStart || oldFreq != positionFrequency) {
      adsByPosition.clear();
      notifyDataChanged();
    }
  }

  int getMaxAdCount() {
    // Example: 20 host items, start 1, step 5 gives (20 - 1 - 2) / 5 + 1 = 4; frequency 0 always
    // gives 1.
    return positionFrequency == 0 ? 1 : (listener.getOriginalCount() - positionStart - 2)/ positionFrequency + 1;
  }

  public int getTotalCount() {
    return listener.getOriginalCount() + adsByPosition.size();
  }

  public long getItemIdAt(int position) {
    // Ad rows report id -1; other rows use the host id at the mapped position.
    return hasAdAt(position) ? -1 : listener.getOriginalItemId(toOriginalPosition(position));
  }

  public int getAdViewType() {
    // InstreamRecyclerAdapter answers Integer.MAX_VALUE, which serves as the ad view type in
    // onCreateViewHolder.
    return listener.getOriginalViewTypeCount();
  }

  public int getViewTypeAt(int position) {
    // isAdPosition may pin a pooled ad here, so this query has side effects.
    return isAdPosition(position) ? getAdViewType() : listener.getOriginalItemViewType(toOriginalPosition(position));
  }
}
