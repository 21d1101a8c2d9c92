package com.belbelix.androidsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

class AdUtils {

    /**
     * VAST events that stand at a fixed share of the video, in percent.
     */
    static final String[] offsetEvents = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};

    /**
     * An eighth of the memory the app may use, in KB.
     */
    static int getMemoryBudget(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getMemoryClass() * 1024 / 8;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static boolean hasExoPlayer() {
        try {
            Class.forName("com.google.android.exoplayer2.ExoPlayer");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    static String sha1(String text) {
        if (text == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    static int dpToPx(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    static boolean isNotWebUrl(String url) {
        return !(url.startsWith("http://") || url.startsWith("https://"));
    }

    static boolean canResolveIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Requests the URLs off the main thread; a null or empty list sends nothing.
     */
    static void sendTrackingUrls(List<String> urls, String provider, String type) {
        if (urls != null && !urls.isEmpty()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new UrlTracker(urls, provider, type));
        }
    }

    static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The share of the video, in percent, at which a VAST event stands; -1 when the video has no
     * URLs for it or the event has no fixed share.
     */
    static int getEventOffset(String event, HashMap<String, List<String>> trackingEvents) {
        if (trackingEvents == null || !trackingEvents.containsKey(event)) {
            return -1;
        }
        for (int i = 0; i < offsetEvents.length; i++) {
            if (offsetEvents[i].equals(event)) {
                return i * 25;
            }
        }
        return -1;
    }

    /**
     * "videoStart" gives "start".
     */
    static String stripVideoPrefix(String event) {
        if (event != null && event.startsWith("video") && event.length() > 5) {
            return Character.toLowerCase(event.charAt(5)) + event.substring(6);
        }
        return event;
    }

    /**
     * Opens a landing page as an ad click does: the "click" trackers are sent and the page opens
     * in a RedirectFragment over the Activity's content. False when there is no Activity or URL.
     */
    static boolean openLandingPage(Context context, String url, HashMap<String, List<String>> trackers,
                     BaseModel ad, String provider) {
        if (!(context instanceof Activity) || TextUtils.isEmpty(url)) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not open the landing page", null,
                    "url", String.valueOf(url));
            return false;
        }
        if (trackers != null) {
            sendTrackingUrls(trackers.get("click"), provider, "click");
        }
        ((Activity) context).getFragmentManager().beginTransaction()
                .add(android.R.id.content, RedirectFragment.newInstance(url, trackers, ad))
                .commitAllowingStateLoss();
        return true;
    }
}
