/*
 * Holds one ad model with its view and controller while the model waits to be counted, and decides
 * from on-screen area and unbroken visible time whether it was seen. The view and controller are
 * held weakly. A view that has been collected reads as not visible, so its entry ends only by
 * expiry.
 */
package com.belbelix.androidsdk;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;

class TrackedImpression {
    WeakReference<View> viewRef;
    WeakReference<BaseController> controllerRef;

    BaseModel model;
    ViewabilityConfig viewability;
    long addedAt = 0L;
    long visibleSince = 0L;
    long lastImpressionTime = 0L;

    private static final Integer expirationTimeout = DynamicConfiguration.getInteger("general",
            DynamicConfiguration.Settings.impressionModelExpirationTimeout);

    TrackedImpression(BaseController controller, BaseModel model, View view, ViewabilityConfig viewability){
        controllerRef = new WeakReference<>(controller);
        this.model = model;
        viewRef = new WeakReference<>(view);
        this.viewability = viewability;
        addedAt = SystemClock.uptimeMillis();
    }

    boolean isViewedLongEnough() {
        boolean viewed = false;
        boolean visible = isVisible();
        // Visible time restarts whenever a check finds the view hidden. With a 1000 ms minimum,
        // visible checks at 0, 600 and 1100 ms succeed at 1100. If the check at 600 finds the view
        // hidden, the count restarts at 1100.
        if (visible && visibleSince == 0L) {
            visibleSince = SystemClock.uptimeMillis();
        }

        // reset visibleSince while the view is not visible
        if (!visible) {
            visibleSince = 0L;
        } else {
            long now = SystemClock.uptimeMillis();
            if (now - visibleSince >= viewability.getMinVisibleDuration()) {
                viewed = true;
                lastImpressionTime = now;
            }
        }

        return viewed;
    }

    /**
     * True only when the view is still alive, VISIBLE, attached to a parent, and at least the
     * configured percentage of its area is on screen.
     */
    boolean isVisible() {
        boolean visible = false;

        if (viewRef != null && viewRef.get() != null &&
                viewRef.get().getVisibility() == View.VISIBLE && viewRef.get().getParent() != null){
            View view = viewRef.get();
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            int visibleArea = rect.width() * rect.height();
            int totalArea = view.getWidth() * view.getHeight();
            // Integer percent of the view's area inside its global visible rect. A 200×100 view
            // with 200×60 showing gives 12000*100/20000 = 60, and a view of zero size counts as 0.
            int visiblePercentage = (totalArea>0)?visibleArea * 100 / totalArea:0;
            visible = visiblePercentage >= viewability.percentage;
        }

        return visible;
    }

    boolean isExpired() {
        // Measured from when the entry was created, not from when the view was first visible.
        return SystemClock.uptimeMillis() - addedAt > expirationTimeout;
    }

    public BaseController getController() {
        return controllerRef.get();
    }

    public View getView() {
        return viewRef.get();
    }

    public BaseModel getModel() {
        return model;
    }

}
