package com.belbelix.androidsdk;

/**
 * Why a load brought no ads; handed to AdListener.onAdFailed.
 */
public enum AdError {
    NO_FILL,
    NETWORK_ERROR,
    NO_SERVER
}
