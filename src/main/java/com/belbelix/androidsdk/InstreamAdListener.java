package com.belbelix.androidsdk;

/**
 * The listener a publisher extends; every callback does nothing until overridden.
 */
public class InstreamAdListener extends AdListener {

    public InstreamAdListener() {
        super();
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdFailed(AdError adError) {
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdImpression() {
    }

    @Override
    public void onAdExpired() {
    }

    @Override
    public void onAdClosed() {
    }
}
