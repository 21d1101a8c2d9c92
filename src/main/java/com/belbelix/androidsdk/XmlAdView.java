/*
 * Binds ads through a layout resource and a set of child ids for an in-stream list controller.
 * createView inflates the layout, looks up each configured child once and stores them in an
 * XmlViewHolder as the view's tag. bindView reads that holder back, fills text, icon, media and ad
 * choices through the controller, and sets the click handler.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.androidsdk.ui.AdChoicesView;

import java.util.WeakHashMap;

/**
 * Builds ad views by inflating a layout resource and looking up child views by id. An id of
 * View.NO_ID means that part is absent and its holder field stays null.
 */
class XmlAdView extends ViewBinder {
    int layoutId = -1;
    int iconId = View.NO_ID;
    int ratingId = View.NO_ID;
    int videoOnlyId = View.NO_ID;
    int ctaId = View.NO_ID;
    int titleId = View.NO_ID;
    int descriptionId = View.NO_ID;
    int videoId = View.NO_ID;
    int adChoicesId = View.NO_ID;

    WeakHashMap<BaseModel, View> viewCache = new WeakHashMap<>();



    /**
     * Same as the full constructor but with no video view, so hasVideo is false for views it
     * builds.
     */
    XmlAdView(InstreamListController controller, @LayoutRes int layoutId,
              @IdRes int videoOnlyId, @IdRes int titleId,
              @IdRes int descriptionId, @IdRes int iconId,
              @IdRes int ratingId, @IdRes int ctaId,
              @IdRes int adChoicesId) {
        this(controller, layoutId, videoOnlyId,
                titleId, descriptionId, iconId,
                ratingId, ctaId, View.NO_ID, adChoicesId);
    }



    XmlAdView(InstreamListController controller, @LayoutRes int layoutId,
              @IdRes int videoOnlyId, @IdRes int titleId,
              @IdRes int descriptionId, @IdRes int iconId,
              @IdRes int ratingId, @IdRes int ctaId,
              @IdRes int videoId, @IdRes int adChoicesId) {
        super(controller);
        this.layoutId = layoutId;
        this.iconId = iconId;
        this.ratingId = ratingId;
        this.videoOnlyId = videoOnlyId;
        this.ctaId = ctaId;
        this.titleId = titleId;
        this.descriptionId = descriptionId;
        this.videoId = videoId;
        this.adChoicesId = adChoicesId;
    }



    @Override
    View createView(ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, the parent only supplies layout params, and the caller adds the
        // view itself.
        View view = inflater.inflate(layoutId, parent, false);

        if (view == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "InstreamXMLView | Could not inflate view", null);
            view = new View(parent.getContext());
        } else {
            // Each lookup happens once, so binds reuse the results. An id missing from the layout
            // leaves its field null, just as NO_ID would.
            XmlViewHolder holder = new XmlViewHolder();
            if (titleId != View.NO_ID)
                holder.titleView = view.findViewById(this.titleId);
            if (descriptionId != View.NO_ID)
                holder.descriptionView = view.findViewById(this.descriptionId);
            if (ratingId != View.NO_ID)
                holder.ratingView = view.findViewById(this.ratingId);
            if (videoId != View.NO_ID)
                holder.videoView = view.findViewById(this.videoId);
            if (iconId != View.NO_ID)
                holder.iconView = view.findViewById(this.iconId);
            if (ctaId != View.NO_ID)
                holder.ctaView = view.findViewById(this.ctaId);
            if (videoOnlyId != View.NO_ID)
                holder.videoOnlyView = view.findViewById(this.videoOnlyId);
            if (adChoicesId != View.NO_ID)
                holder.adChoicesView = view.findViewById(this.adChoicesId);

            view.setTag(holder);
        }

        return view;
    }


    @Override
    View bindView(final View view, final BaseModel model) {
        Object tag = view.getTag();
        // A view without this binder's holder, such as the blank fallback from createView, is not
        // bound; a new blank View is returned in its place.
        if (!(tag instanceof XmlViewHolder)) {
            return new View(view.getContext());
        }

        XmlViewHolder holder = (XmlViewHolder)tag;

        // Failures from model getters or the controller are logged, and the view is returned with
        // whatever was bound before the failure.
        try {
            if (holder.titleView != null) {
                holder.titleView.setText(model.getTitle());
            }
            if (holder.descriptionView != null) {
                holder.descriptionView.setText(model.getDescription());
            }

            controller.bindMedia(model, holder.ratingView, holder.videoView, holder.videoOnlyView);

            if (holder.iconView != null) {
                controller.imageManager.load(model.getIcon().getUrl(), holder.iconView);
            }

            if (holder.ctaView != null) {
                holder.ctaView.setText(model.getCtaText());
            }

            controller.bindAdChoices(holder.adChoicesView, model.getAdChoices());

            final View boundView = view;
            // The handler reports the bound root view rather than the clicked argument, which
            // shadows it. Binding again replaces the handler, so clicks follow the current model.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    controller.onAdClicked(model, boundView, false, null);
                }
            });
        } catch (Exception ex) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "InstreamXMLView | Could not bind view", ex);
        }

        return view;
    }



    /**
     * Nothing to release; the layout and ids stay for later createView calls.
     */
    @Override
    void recycle() {
    }



    @Override
    boolean hasVideo(View view) {
        // True only when a video id was configured and found in the layout.
        XmlViewHolder holder = (XmlViewHolder) view.getTag();
        return holder != null && holder.videoView != null;
    }



    public static class XmlViewHolder {
        public XmlViewHolder() { }

        public TextView titleView;
        public TextView descriptionView;
        public TextView ctaView;
        public ImageView iconView;
        public VideoView videoView;
        public View videoOnlyView;
        public ImageView ratingView;
        public ImageView imageView;
        public AdChoicesView adChoicesView;
    }
}
