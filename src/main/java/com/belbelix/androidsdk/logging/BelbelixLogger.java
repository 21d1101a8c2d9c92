package com.belbelix.androidsdk.logging;

import android.util.Log;

/**
 * Writes the SDK's messages through android.util.Log under one tag while logging is enabled; off
 * by default. Key-value pairs follow the message as "key=value".
 */
public class BelbelixLogger {

    public enum Levels { ERROR, WARN, INFO, DEBUG }

    static String tag = null;

    public static void enableLogging(String tag) {
        BelbelixLogger.tag = tag == null ? "Belbelix" : tag;
    }

    public static void disableLogging() {
        tag = null;
    }

    public static void log(Levels level, String message) {
        log(false, level, message, null);
    }

    public static void log(Levels level, String message, Throwable throwable, String... keyValues) {
        log(false, level, message, throwable, keyValues);
    }

    /**
     * The flag marks a message as an event of the SDK's funnel; it is written like any other.
     */
    public static void log(boolean event, Levels level, String message, Throwable throwable, String... keyValues) {
        if (tag == null) {
            return;
        }
        StringBuilder text = new StringBuilder(message);
        for (int i = 0; keyValues != null && i + 1 < keyValues.length; i += 2) {
            text.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        switch (level) {
            case ERROR:
                Log.e(tag, text.toString(), throwable);
                break;
            case WARN:
                Log.w(tag, text.toString(), throwable);
                break;
            case INFO:
                Log.i(tag, text.toString(), throwable);
                break;
            default:
                Log.d(tag, text.toString(), throwable);
                break;
        }
    }

    public static void logEvent(boolean event, Levels level, String message, Throwable throwable, String... keyValues) {
        log(event, level, message, throwable, keyValues);
    }
}
