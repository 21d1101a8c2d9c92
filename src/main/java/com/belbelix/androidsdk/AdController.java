package com.belbelix.androidsdk;

import java.util.HashMap;

/**
 * What a landing page needs of the SDK: where a click URL last led, and the controller whose ad
 * was clicked last.
 */
class AdController {

    HashMap<String, String> redirections = new HashMap<>();
    BaseController adCache;

    /**
     * The URL a click URL last led to, else the click URL itself.
     */
    String getRedirectUrl(String clickUrl) {
        String url = redirections.get(clickUrl);
        return url == null ? clickUrl : url;
    }

    void addRedirection(String clickUrl, String url) {
        redirections.put(clickUrl, url);
    }

    BaseController getAdCache() {
        return adCache;
    }
}
