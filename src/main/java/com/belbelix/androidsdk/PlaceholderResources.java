package com.belbelix.androidsdk;

import java.io.InputStream;

/**
 * Opens the placeholder PNGs shipped next to this class: the default image (light grey) and the
 * fallback image shown when a download fails (darker grey). Null when a file is missing.
 */
class PlaceholderResources {

    static InputStream openDefaultImage() {
        return PlaceholderResources.class.getResourceAsStream("default_image.png");
    }

    static InputStream openFallbackImage() {
        return PlaceholderResources.class.getResourceAsStream("fallback_image.png");
    }
}
