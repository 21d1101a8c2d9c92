/*
 * Callback hooks for ad lifecycle events, with empty bodies that do nothing unless a subclass
 * overrides them.
 */
package com.belbelix.androidsdk;

public class AdListener {

    AdListener() {
        super();
    }

    void onAdLoaded() {
    }

    void onAdFailed(AdError adError) {
    }

    void onAdClicked() {
    }

    void onAdImpression() {
    }

    void onAdExpired() {
    }

    void onAdClosed() {
    }
}
