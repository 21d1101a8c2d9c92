/*
 * Builds an ad view from a JSON layout description and fills it from an ad model for an in-stream
 * list controller. createView hands the JSON and the DynamicViewHolder class to the json2view
 * library, whose holder fields carry the view ids to look up. bindView reads that holder back from
 * the view's tag and sends text, images, media, ad choices, extras and clicks through the
 * controller. recycle nulls the JSON, so it belongs after the last createView.
 */
package com.belbelix.androidsdk;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.androidsdk.ui.AdChoicesView;
import com.belbelix.json2view.DynamicView;
import com.belbelix.json2view.DynamicViewId;

import java.util.HashMap;

import org.json.JSONObject;

public class DynamicAdView extends ViewBinder {

    JSONObject json;

    public DynamicAdView(InstreamListController controller, JSONObject json) {
        super(controller);
        this.json = json;
    }

    @Override
    View createView(ViewGroup parent) {
        View view = DynamicView.createView(parent.getContext(), json,
                parent, DynamicViewHolder.class);

        // When the library returns no view, a blank View stands in so the list still gets a child.
        // It carries no holder tag, so a later bindView on it fails at the first field access and
        // only logs.
        if (view == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "DynamicView | Could not create view", null);
            view = new View(parent.getContext());
        }

        return view;
    }

    @Override
    View bindView(final View view, final BaseModel model) {
        // Everything below runs under one catch. A missing holder, a null icon or any controller
        // failure is logged, and the partly bound view is still returned.
        try {
            final DynamicViewHolder holder = (DynamicViewHolder)view.getTag();

            if (holder.titleView != null) {
                holder.titleView.setText(model.getTitle());
            }

            if (holder.descriptionView != null) {
                holder.descriptionView.setText(model.getDescription());
            }

            if (holder.ctaView != null) {
                holder.ctaView.setText(model.getCtaText());
            }

            // The listener reports the bound root view and this model. Binding again replaces it,
            // so clicks follow the latest model.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.onAdClicked(model, view, false, null);
                }
            });

            if (holder.iconView != null) {
                controller.imageManager.load(model.getIcon().getUrl(), holder.iconView);
            }

            controller.bindMedia(model, holder.imageView, holder.videoView, holder.videoOnlyView);

            // The rating image goes through a callback rather than a target view, so a failed
            // download can hide the view; INVISIBLE keeps its layout space. On a cache hit the
            // callback runs synchronously, inside this call.
            if (holder.ratingView != null && !TextUtils.isEmpty(model.getRatingUrl())) {

                ImageCallback callback = new ImageCallback() {
                    @Override
                    public void onFailed(String url) {
                        holder.ratingView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoaded(String url, Bitmap bitmap) {
                        holder.ratingView.setImageBitmap(bitmap);
                    }
                };

                controller.imageManager.load(model.getRatingUrl(), callback);
            }

            controller.bindAdChoices(holder.adChoicesView, model.getAdChoices());

            controller.bindExtras(view, holder.resourceIds, model.getExtras());
        } catch (Exception ex) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "DynamicView | Could not bind view", ex);
        }

        return view;
    }

    @Override
    void recycle() {
        json = null;
    }

    @Override
    boolean hasVideo(View view) {
        DynamicViewHolder holder = (DynamicViewHolder) view.getTag();
        return holder != null && holder.videoView != null;
    }

    public static class DynamicViewHolder {

        public DynamicViewHolder() { }

        @DynamicViewId(id = "avo_title")
        public TextView titleView;

        @DynamicViewId(id = "avo_description")
        public TextView descriptionView;

        @DynamicViewId(id = "avo_cta_button")
        public TextView ctaView;

        @DynamicViewId(id = "avo_icon")
        public ImageView iconView;

        @DynamicViewId(id = "avo_rating")
        public ImageView ratingView;

        @DynamicViewId(id = "avo_video_only")
        public View videoOnlyView;

        @DynamicViewId(id = "avo_video")
        public VideoView videoView;

        @DynamicViewId(id = "avo_image")
        public ImageView imageView;

        @DynamicViewId(id = "avo_adChoices")
        public AdChoicesView adChoicesView;

        public HashMap<String, Integer> resourceIds;
    }

}
