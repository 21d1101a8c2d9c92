package com.belbelix.androidsdk;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.androidsdk.logging.BelbelixLogger;

/**
 * Shows the wrapped adapter's items with ads interleaved. It is also the controller's InstreamAdapterSource
 * and answers with the wrapped adapter's counts, ids and view types.
 */
public class InstreamRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements InstreamAdapterSource {

  RecyclerView.Adapter wrappedAdapter;
  InstreamListController controller = null;
  /**
   * A Handler built without arguments binds to the looper of the thread that first loads this
   * class. Data-change notifications are posted to that thread.
   */
  private static final Handler mainHandler = new Handler();

  /**
   * Constructor
   *
   * @param adapter The actual adapter
   * @param activity The activity
   * @param placementKey The placement key
   * @param adType The type of the ad
   */
  public InstreamRecyclerAdapter(RecyclerView.Adapter adapter, Activity activity, String placementKey, String adType) {
    wrappedAdapter = adapter;
    try {
      controller = new InstreamListController(activity, placementKey, adType, this);
    } catch (Exception e) {
      BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Failed to initialize BelbelixInstreamRecyclerView", e);
    }

    // On any change of the wrapped adapter, ads placed past its new end are dropped before this
    // adapter refreshes. Range notifications are handled as a full change.
    adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        controller.trimAds();
        notifyDataSetChanged();
      }

      @Override
      public void onItemRangeChanged(int positionStart, int itemCount) {
        onChanged();
      }

      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        onChanged();
      }

      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount) {
        onChanged();
      }

      @Override
      public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        onChanged();
      }
    });
  }

  class AdViewHolder extends RecyclerView.ViewHolder {
    public AdViewHolder(View itemView) {
      super(itemView);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
    RecyclerView.ViewHolder viewHolder;

    // Ad rows use view type Integer.MAX_VALUE, so the wrapped adapter must not use that value for
    // its own types.
    if (controller.getAdViewType() == type) {
      View view = controller.viewBinder.createView(viewGroup);
      viewHolder = new AdViewHolder(view);
    }
    else {
      viewHolder = wrappedAdapter.onCreateViewHolder(viewGroup, type);
    }

    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof AdViewHolder) {
      controller.bindAdAt(holder.itemView, position);
    }
    else {
      // Content rows are bound with their wrapped index, shifted back by the ads placed in front
      // of them.
      wrappedAdapter.onBindViewHolder(holder, controller.toOriginalPosition(position));
    }
  }

  @Override
  public int getItemCount() {
    return controller.getTotalCount();
  }

  @Override
  public int getItemViewType(int position) {
    return controller.getViewTypeAt(position);
  }

  /**
   * Maps a position of this adapter to the position in the wrapped adapter
   *
   * @param pos the position to to correlated
   * @return the corrected position
   */
  public int toDataPosition(int pos) {
    return controller.toOriginalPosition(pos);
  }

  //////////////////////////////////////////////////////////////
  // InstreamAdapterSource
  //////////////////////////////////////////////////////////////

  @Override
  public void refresh() {
    // Controller callbacks are posted to the handler's thread instead of calling RecyclerView
    // directly. Exceptions from the notification are dropped.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          notifyDataSetChanged();
        } catch (Exception ignored) {}
      }
    });
  }

  @Override
  public int getOriginalCount() {
    return wrappedAdapter.getItemCount();
  }

  @Override
  public long getOriginalItemId(int position) {
    return wrappedAdapter.getItemId(position);
  }

  @Override
  public int getOriginalItemViewType(int position) {
    return wrappedAdapter.getItemViewType(position);
  }

  @Override
  public int getOriginalViewTypeCount() {
    // Must differ from every view type of the wrapped adapter.
    return Integer.MAX_VALUE;
  }

  public void setLoadingEnabled(boolean loading) {
    controller.setEnabled(loading);
  }

  /**
   * Set the placement of the ad
   *
   * @param firstAdPosition the desired first position ot the first ad
   * @param offset the number of items between two ads
   */
  public void setPlacement(int firstAdPosition, int offset) {
    // An offset of 0 shows a single ad at firstAdPosition. A negative value is rejected with a
    // warning.
    controller.setPlacement(firstAdPosition, offset);
  }

  /**
   * Should be called when we no longer need to use the {@link InstreamRecyclerAdapter}.
   */
  public void release() {
    controller.release();
  }

  public void requestAds(Boolean isTest, String keywords) {
    controller.setRequestParams(isTest, keywords);
  }

  public void setLayout(InstreamAdListener adListener) {
    controller.setAdListener(adListener);
  }

  /**
   * Sets a custom layout for the ads
   *
   * @param layoutResId the layout
   * @param belbelixIconViewId the id of the icon view
   * @param belbelixRatingViewId the id of the rating view
   * @param belbelixVideoOnlyLayoutId the id of the video layout
   * @param belbelixCtaButtonId the id of the cta
   * @param belbelixTitleId the id of the title
   * @param belbelixDescriptionId the id of the description
   * @param belbelixVideoId the id of the video
   */
  public void setLayoutIds(@LayoutRes int layoutResId, @IdRes int belbelixIconViewId,
                           @IdRes int belbelixRatingViewId, @IdRes int belbelixVideoOnlyLayoutId,
                           @IdRes int belbelixCtaButtonId, @IdRes int belbelixTitleId,
                           @IdRes int belbelixDescriptionId, @IdRes int belbelixVideoId) {
    controller.setLayoutIds(layoutResId, belbelixIconViewId, belbelixRatingViewId,
            belbelixVideoOnlyLayoutId, belbelixCtaButtonId, belbelixTitleId, belbelixDescriptionId, belbelixVideoId);
  }

  public void setLayoutIds(@LayoutRes int layoutResId, @IdRes int belbelixIconViewId,
                           @IdRes int belbelixRatingViewId, @IdRes int belbelixVideoOnlyLayoutId,
                           @IdRes int belbelixCtaButtonId, @IdRes int belbelixTitleId,
                           @IdRes int belbelixDescriptionId, @IdRes int belbelixVideoId,
                           @IdRes int belbelixAdChoicesViewId) {
    controller.setLayoutIds(layoutResId, belbelixIconViewId, belbelixRatingViewId,
            belbelixVideoOnlyLayoutId, belbelixCtaButtonId, belbelixTitleId, belbelixDescriptionId, belbelixVideoId, belbelixAdChoicesViewId);
  }
}
