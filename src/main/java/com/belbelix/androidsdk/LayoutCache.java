/*
 * Stores a page of layout JSON per placement name in SharedPreferences and picks the layout that
 * fits the current screen orientation. save writes the whole page under the placement. getLayout
 * reads the page's layouts array, returns the first layout whose meta orientation matches portrait
 * or landscape, and otherwise falls back to the last GENERIC one. init must run before getInstance
 * returns an object.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutCache {

    private static final String PREF_NAME = "LayoutCache";
    /**
     * Replaced on each init; it stays null until init is first called.
     */
    static LayoutCache instance;

    private SharedPreferences prefs;

    private LayoutCache(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    static void init(Context context) {
        instance = new LayoutCache(context);
    }

    public static LayoutCache getInstance() {
        return instance;
    }

    public void save(String placement, JSONObject json) {
        if (placement != null && prefs != null) {
            // commit writes synchronously, so a read right after sees the new page.
            prefs.edit().putString(placement, json.toString()).commit();
        }
    }

    public JSONObject getLayout(Context context, String placement) {
        JSONObject layoutJson = null;
        if (prefs == null) {
            init(context);
        }
        if (placement != null && context != null && prefs != null) {
            JSONObject page = null;
            try {
                // A placement with nothing stored parses as an empty object with no layouts, which
                // ends in null; invalid stored JSON also returns null.
                page = new JSONObject(prefs.getString(placement, "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
                return  null;
            }
            JSONArray layoutsJson = page.optJSONArray("layouts");
            if (layoutsJson != null) {
                int orientation = Configuration.ORIENTATION_UNDEFINED;
                try {
                    orientation = context.getResources().getConfiguration().orientation;
                } catch (Exception e) {
                    // no action needed
                }
                JSONObject neutralJson = null;
                // Example: in portrait with layouts [GENERIC, LANDSCAPE, PORTRAIT] the loop
                // returns the third, in landscape the second, and with an undefined orientation
                // the GENERIC one after the loop.
                for (int i = 0, size = layoutsJson.length(); i < size; i++) {
                    layoutJson = layoutsJson.optJSONObject(i);
                    if (layoutJson != null) {
                        String layoutTypeStr = null;
                        try {
                            layoutTypeStr = layoutJson
                                    .optJSONObject("meta")
                                    .optString("orientation");
                        } catch (Exception e) {
                            // A layout without a meta object is skipped.
                            continue;
                        }
                        if (("PORTRAIT".equalsIgnoreCase(layoutTypeStr)
                                        && orientation == Configuration.ORIENTATION_PORTRAIT) || (
                                    "LANDSCAPE"
                                            .equalsIgnoreCase(layoutTypeStr) &&
                                            (Configuration.ORIENTATION_LANDSCAPE == orientation))) {
                            // that is the correct layout for this particular screen orientation
                            return layoutJson;
                        } else if ("GENERIC"
                                .equalsIgnoreCase(layoutTypeStr)) {
                            // This is neutral orientation layout
                            neutralJson = layoutJson;
                        }
                    }
                }
                // Needed because layoutJson still holds the last entry examined; with no direct
                // match, the last GENERIC layout is returned, or null if there is none.
                layoutJson = neutralJson;
            }
        }
        return layoutJson;
    }

    public String getCachedLayoutVersion(String placement) {
        // Stays empty when the placement is null, nothing is stored (an empty string is not valid
        // JSON), or the page has no version.
        String cached = "";
        if (placement != null && prefs != null) {
            try {
                return new JSONObject(prefs.getString(placement, ""))
                        .optString("cachedLayoutVer", "");
            } catch (JSONException e) {
            }
        }
        return cached;
    }
}
