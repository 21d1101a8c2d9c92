/*
 * Holds the server's settings in one static JSON object, which init() loads from SharedPreferences
 * and update() replaces and saves. Every typed getter goes through get() and then converts the raw
 * value it returns. Before init() runs, update() still swaps the in-memory object, but nothing is
 * written to storage.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings sent by the ad server, kept in SharedPreferences as
 * {"version": ..., "general": {...}, "&lt;placement&gt;": {...}}. A value is read from its section,
 * then from "general", then from the default given by the caller, then from the setting's own.
 */
public class DynamicConfiguration {

    private static final String PREF_NAME = "DynamicConfiguration";
    private static final String PREF_KEY = "config";

    static JSONObject config = new JSONObject();
    static SharedPreferences prefs;

    /**
     * Each constant's name is its JSON key; for example videoPlayerProgressInterval has a Long
     * default, while the other numeric settings have Integer defaults.
     */
    public enum Settings {
        adServerUrl(null),
        adLifetime(3600000),
        persistentAdPooling(false),
        impressionManagerInterval(250),
        impressionModelExpirationTimeout(60000),
        latestRedirection(5000),
        clickRedirectionMap(false),
        debug(null),
        trackerReqRetries(3),
        trackerReqTimeout(null),
        videoPlayerProgressInterval(500L),
        videoVisibilityPercentage(50),
        videoSupportOnList(false),
        carouselLength(5),
        visibilityPercentage(50),
        visibilityMinTime(1000),
        slotsMax(5),
        slotsMin(1),
        slotsDecrease(1),
        positionStart(1),
        positionFreq(4);

        final Object defaultValue;

        Settings(Object defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            // With nothing stored yet, "{}" gives an empty config, so every getter falls back to
            // its defaults.
            config = new JSONObject(prefs.getString(PREF_KEY, "{}"));
        } catch (JSONException e) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not read the stored configuration", e);
            config = new JSONObject();
        }
    }

    /**
     * Keeps the configuration that an ad response carried, in place of the one before.
     */
    public static void update(JSONObject json) {
        if (json != null) {
            config = json;
            if (prefs != null) {
                // commit() writes synchronously, so the calling thread waits until the value is on
                // disk.
                prefs.edit().putString(PREF_KEY, json.toString()).commit();
            }
        }
    }

    public static String getConfigVersion() {
        return config.optString("version", null);
    }

    static Object get(String section, Settings setting, Object defaultValue) {
        JSONObject values = config.optJSONObject(section);
        if (values == null || !values.has(setting.name())) {
            values = config.optJSONObject("general");
        }
        if (values != null && values.has(setting.name()) && !values.isNull(setting.name())) {
            return values.opt(setting.name());
        }
        // The caller's default wins only when it is non-null; for example
        // getNullableInteger(section, slotsMax) passes null and gets 5.
        return defaultValue != null ? defaultValue : setting.defaultValue;
    }

    public static boolean getBoolean(String section, Settings setting) {
        // Only for settings whose own default is a Boolean, such as persistentAdPooling, which
        // gives false.
        return getBoolean(section, setting, (Boolean) setting.defaultValue);
    }

    public static boolean getBoolean(String section, Settings setting, boolean defaultValue) {
        Object value = get(section, setting, defaultValue);
        // Strings are parsed ignoring case, so "TRUE" gives true, while "yes" or 1 gives false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public static Integer getInteger(String section, Settings setting) {
        Integer value = getNullableInteger(section, setting);
        // A setting with no value and no default, such as trackerReqTimeout, comes back as 0.
        return value == null ? 0 : value;
    }

    public static Integer getInteger(String section, Settings setting, Integer defaultValue) {
        Object value = get(section, setting, defaultValue);
        // Doubles are truncated, so 2.7 gives 2; a string such as "5" gives null.
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public static Integer getNullableInteger(String section, Settings setting) {
        return getInteger(section, setting, null);
    }

    public static long getLong(String section, Settings setting, long defaultValue) {
        Object value = get(section, setting, defaultValue);
        // When the setting is absent, get() returns the boxed caller default, so the setting's own
        // default is never used here.
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public static String getString(String section, Settings setting) {
        Object value = get(section, setting, null);
        // Numbers and nested objects come back as text; for example 3600000 gives "3600000".
        return value == null ? null : value.toString();
    }

    public static JSONObject getJSONObject(String section, Settings setting) {
        Object value = get(section, setting, null);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }
}
