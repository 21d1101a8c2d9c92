/*
 * Wraps an existing list adapter so that ad rows appear among its rows. Position work, such as the
 * total count, item ids, view types and mapping a list position back to the wrapped adapter's
 * position, is handed to an InstreamListController. That controller gets this adapter as its
 * InstreamAdapterSource and reads the wrapped data through the getOriginal methods. getView either
 * binds an ad view or passes the mapped position to the wrapped adapter. A data-set observer on
 * the wrapped adapter forwards its change notices, so the list redraws through this adapter.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.database.DataSetObserver;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.belbelix.androidsdk.logging.BelbelixLogger;

public class InstreamAdapter extends BaseAdapter implements InstreamAdapterSource {
    protected InstreamListController innerController = null;
    private BaseAdapter originalAdapter = null;

    public InstreamAdapter(BaseAdapter adapter, Activity activity, String publisherId, String adUnitId) {
        this.originalAdapter = adapter;

        // If the controller cannot be built, the error is logged and construction goes on, leaving
        // innerController null.
        try {
            // The ad unit is the placement; the publisher id goes with every bid request.
            innerController = new InstreamListController(activity, adUnitId, null, this);
            // The SDK singleton must already exist, because peekInstance does not create it; a
            // failure here is caught by the same catch.
            BelbelixSdk.peekInstance().setPublisherId(publisherId);
        } catch (Exception e) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Failed to initialize BelbelixInstreamController", e);
        }

        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The controller trims its ads before this adapter notifies its own observers, so
                // the list redraws against the trimmed state.
                innerController.trimAds();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });

    }

    @Override
    public int getCount() {
        return innerController.getTotalCount();
    }

    @Override
    public Object getItem(int position) {
        position = innerController.toOriginalPosition(position);
        return originalAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return innerController.getItemIdAt(position);
    }

    /**
     * The getOriginal methods take positions in the wrapped adapter's own numbering, unlike
     * getItemId and getItemViewType, which take list positions.
     */
    @Override
    public long getOriginalItemId(int position) {
        return originalAdapter.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        // One extra view type is reserved for ad rows; for example, a wrapped adapter with 2 types
        // gives 3, and the controller's getAdViewType names the ad one.
        return originalAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getOriginalViewTypeCount() {
        return originalAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return innerController.getViewTypeAt(position);
    }

    @Override
    public int getOriginalItemViewType(int position) {
        return originalAdapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (this.getItemViewType(position) == innerController.getAdViewType()) {
            // ListView recycles views by view type, so a non-null convertView here came from an ad
            // row and is rebound. A new ad view is built by the controller's view binder only when
            // none is offered.
            if (convertView == null) {
                convertView = innerController.viewBinder.createView(parent);
            }
            innerController.bindAdAt(convertView, position);
        } else {
            // Non-ad rows get the mapped position, so the wrapped adapter only ever sees its own
            // indices.
            convertView = originalAdapter.getView(innerController.toOriginalPosition(position), convertView, parent);
        }
        return convertView;
    }

    public int mapPosition(int position) {
        return innerController.toOriginalPosition(position);
    }

    @Override
    public void refresh() {
        try {
            // Any exception thrown while observers are notified is swallowed, so refresh never
            // throws.
            notifyDataSetChanged();
        } catch (Exception e) {
            //No effect
        }
    }

    @Override
    public int getOriginalCount() {
        return originalAdapter.getCount();
    }

    public void setEnabled(boolean enable) {
        innerController.setEnabled(enable);
    }

    public void setAdSpacing(int start, int freq) {
        // start and freq are passed unchanged to the controller's setPlacement.
        innerController.setPlacement(start, freq);
    }

    public void clearAds() {
        innerController.release();
    }

    public void log(Boolean logging, String tag) {
        innerController.setLogging(logging, tag);
    }

    public void setAdListener(InstreamAdListener adListener) {
        innerController.setAdListener(adListener);
    }

    public void setLayoutIds(@LayoutRes int layoutId,
                             @IdRes int imageId,
                             @IdRes int titleId,
                             @IdRes int callToActionId,
                             @IdRes int sponsoredId,
                             @IdRes int placeholderId) {
        // Each id goes to the controller's part of the same meaning; View.NO_ID for the parts
        // this overload does not take. The sponsored and placeholder views have no part there.
        innerController.setLayoutIds(layoutId, imageId, View.NO_ID, View.NO_ID, callToActionId, titleId,
                View.NO_ID, View.NO_ID);
    }

    public void setLayoutIds(@LayoutRes int layoutId,
                             @IdRes int imageId,
                             @IdRes int titleId,
                             @IdRes int descriptionId,
                             @IdRes int callToActionId,
                             @IdRes int flurryId,
                             @IdRes int sponsoredId,
                             @IdRes int placeholderId) {
        // Passes the same ids as the six-argument overload plus descriptionId; the three ids after
        // callToActionId are not passed on.
        innerController.setLayoutIds(layoutId, imageId, View.NO_ID, View.NO_ID, callToActionId, titleId,
                descriptionId, View.NO_ID);
    }

    public void setLayoutIds(@LayoutRes int layoutId,
                             @IdRes int imageId,
                             @IdRes int titleId,
                             @IdRes int descriptionId,
                             @IdRes int callToActionId,
                             @IdRes int flurryId,
                             @IdRes int sponsoredId,
                             @IdRes int placeholderId,
                             @IdRes int backgroundId) {
        // Passes exactly what the eight-argument overload passes, and backgroundId is not
        // forwarded.
        innerController.setLayoutIds(layoutId, imageId, View.NO_ID, View.NO_ID, callToActionId, titleId,
                descriptionId, View.NO_ID);
    }

    public void setAdsVisible(boolean visible) {
        innerController.setAdsVisible(visible);
    }

    public void bindListView(AbsListView listView) {}

}
