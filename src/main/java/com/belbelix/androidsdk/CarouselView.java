/*
 * Shows a list of models as a horizontal, page-like strip, where each item view is built from
 * layout JSON and stretched to the carousel's full size. A fling records a snap target (the last
 * or first visible item) and is replaced by a zero-velocity fling. When scrolling goes idle, the
 * view smooth-scrolls to that target. Filling each item's content is left to the CarouselListener,
 * while each holder adds page dots when there is more than one item.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.List;

import org.json.JSONObject;

public class CarouselView extends RecyclerView {

    Class itemViewClass;
    CarouselListener listener;
    List<BaseModel> items;
    LinearLayoutManager layoutManager;
    JSONObject layoutJson;
    /**
     * Snap target set by fling and used by the idle scroll listener; it is 0 until the first
     * fling.
     */
    int lastPosition = 0;

    RecyclerView.OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Also runs after a slow drag that ends without a fling, pulling the view back to
                // the last recorded target.
                smoothScrollToPosition(lastPosition);
            }
        }
    };

    public CarouselView(Context context, Class viewClass, JSONObject jsonObject,
                        List<BaseModel> items, CarouselListener listener) {
        super(context);

        // If either is null, no layout manager, listener or adapter is set and the view shows
        // nothing.
        if (jsonObject != null && items != null) {
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            layoutManager.setSmoothScrollbarEnabled(true);
            setLayoutManager(layoutManager);
            setClipToPadding(false);
            setHasFixedSize(true);
            addOnScrollListener(scrollListener);

            itemViewClass = viewClass;
            this.listener = listener;
            this.items = items;
            layoutJson = jsonObject;

            setAdapter(new CarouselAdapter());
        }
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Positive velocityX targets the last visible item, otherwise the first; for example, with
        // items 2 and 3 visible, a forward fling snaps to 3 and a backward one to 2.
        if (velocityX > 0) {
            lastPosition = layoutManager.findLastVisibleItemPosition();
        } else {
            lastPosition = layoutManager.findFirstVisibleItemPosition();
        }
        // Zero velocity cancels momentum, so only the snap on idle moves the view.
        return super.fling(0, 0);
    }

    class CarouselAdapter extends Adapter {

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindItem((CarouselViewHolder) holder, position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItem(parent, viewType);
        }

        public CarouselViewHolder inflateItem(ViewGroup parent, int viewType) {
            return new CarouselViewHolder(com.belbelix.json2view.DynamicView.createView(parent.getContext(),
                                                  layoutJson, itemViewClass));
        }

        public void bindItem(final CarouselViewHolder holder, int position) {
            // Each item takes the carousel's current width and height, so one item fills one page.
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(getWidth(), getHeight()));
            // Every holder has its own dots view, and it highlights this item's index.
            holder.dots.setActiveDot(position);
            if (listener != null) {
                listener.onBindItem(holder.itemView, items.get(position), position, items.size());
            } else {
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR,
                                 "Could not bind listener to Carousel view");
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    class CarouselViewHolder extends ViewHolder {

        CarouselDots dots;

        public CarouselViewHolder(View itemView) {
            super(itemView);
            // Tags in the generated layout mark where the dots go and which container to hide.
            ViewGroup dotsContainer = itemView.findViewWithTag("avo_carousel");
            ViewGroup carouselContainer = itemView.findViewWithTag("avo_carousel_container");

            dots = new CarouselDots(getContext());
            // Add Carousel Dots if needed
            if (items != null && items.size() > 1) {
                if (dotsContainer != null) {
                    dots.setDotCount(items.size());
                    dotsContainer.addView(dots);
                }
            } else {
                // With one item or none, the tagged container is hidden instead.
                if (carouselContainer != null) {
                    carouselContainer.setVisibility(View.GONE);
                }
            }
        }
    }
}
