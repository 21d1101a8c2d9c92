package com.belbelix.androidsdk;

/**
 * How much of an ad view must show, and for how long in milliseconds, before it counts as seen.
 */
public class ViewabilityConfig {

    final int percentage;
    final int minVisibleDuration;

    public ViewabilityConfig(int percentage, int minVisibleDuration) {
        this.percentage = percentage;
        this.minVisibleDuration = minVisibleDuration;
    }

    public int getMinVisibleDuration() {
        return minVisibleDuration;
    }
}
