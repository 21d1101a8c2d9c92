// Stand-in for the VAST parser library: VAST error codes and the [ERRORCODE] macro.
package com.belbelix.vastparser;

import java.util.ArrayList;
import java.util.List;

public class ErrorCodes {

    /** VAST 405: the media file was found but the player cannot play it. */
    public static final int VIDEO_PLAYER_CANNOT_PLAY = 405;

    /**
     * Returns a new list with each URL's [ERRORCODE] macro replaced by code; null gives an empty list.
     */
    public static List<String> getURLs(List<String> urls, int code) {
        List<String> result = new ArrayList<String>();
        if (urls != null) {
            for (String url : urls) {
                result.add(url.replace("[ERRORCODE]", String.valueOf(code)));
            }
        }
        return result;
    }
}
