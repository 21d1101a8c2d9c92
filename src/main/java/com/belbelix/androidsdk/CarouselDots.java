package com.belbelix.androidsdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A centred horizontal row of round dots, one per carousel page. The active dot is white, the
 * others grey.
 */
class CarouselDots extends LinearLayout {

    private static final int activeColor = Color.WHITE;
    private static final int inactiveColor = Color.GRAY;

    CarouselDots(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Replaces any existing dots with count new 8 dp dots, each with 4 dp margins. All start grey.
     */
    void setDotCount(int count) {
        removeAllViews();
        int size = AdUtils.dpToPx(8.0f, getContext());
        int margin = AdUtils.dpToPx(4.0f, getContext());
        for (int i = 0; i < count; i++) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(inactiveColor);

            View dot = new View(getContext());
            dot.setBackgroundDrawable(drawable);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
        }
    }

    /**
     * Colours the dot at position white and every other dot grey. A position outside the dots
     * leaves them all grey.
     */
    void setActiveDot(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable drawable = (GradientDrawable) getChildAt(i).getBackground();
            drawable.setColor(i == position ? activeColor : inactiveColor);
        }
    }
}
