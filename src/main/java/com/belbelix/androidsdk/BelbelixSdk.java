/*
 * Process-wide singleton that holds the SDK settings (publisher id, custom parameters, test mode)
 * and the DeviceInfo controller, plus a single-thread executor shared through a public static
 * field. The first getInstance call builds it; later calls return the same object and ignore their
 * arguments. peekInstance never creates one, so it returns null before that first call.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.inappertising.ads.ad.models.Ad;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BelbelixSdk {
    /**
     * One background thread, so tasks submitted here run one at a time in the order they were
     * submitted.
     */
    public static final Executor executor = Executors.newSingleThreadExecutor();
    static BelbelixSdk instance = null;
    final int maxItems = 10;
    final int sdkVersion = Build.VERSION.SDK_INT;
    DeviceInfo controller = null;
    String customParams = null;
    String publisherId = "";
    boolean testMode = false;

    private BelbelixSdk(Context context, Ad sapiAd) {
        // With a null context or an API level below GINGERBREAD_MR1, only an error is logged. The
        // instance is still created, but the configuration and layout caches are not initialised
        // and controller stays null.
        if (context == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Context not passed");
        } else if (sdkVersion < Build.VERSION_CODES.GINGERBREAD_MR1) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Android SDK version not supported");
        } else {
            DynamicConfiguration.init(context);
            LayoutCache.init(context);
            if (controller == null) {
                controller = new DeviceInfo(context, sapiAd);
            }
        }
    }

    public static final String getSdkVersion() {
        return "3.8.1";
    }

    public static final String getCoreVersion() {
        return "2.10.0";
    }

    /**
     * The context and ad are used only on the first call. If that first call had a null context,
     * the stored instance keeps a null controller for the rest of the process.
     */
    public static BelbelixSdk getInstance(Context context, Ad sapiAd) {
        if (instance == null) {
            instance = new BelbelixSdk(context, sapiAd);
        }
        return instance;
    }

    public static BelbelixSdk peekInstance() {
        return instance;
    }

    public void setCustomParams(String customParams) {
        this.customParams = customParams;
    }


    public void setTestMode(boolean mode) {
        testMode = mode;
    }

    /**
     * Enables or disables logging
     *
     * @param logging If 'true' logging is enabled
     * @param tag     the tag used when logging is enabled
     */
    public void toggleLogging(boolean logging, String tag) {
        if (logging) {
            BelbelixLogger.enableLogging(tag);
        } else {
            BelbelixLogger.disableLogging();
        }
    }

    public DeviceInfo getController() {
        return controller;
    }

    public String getCustomParams() {
        return customParams;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public boolean hasPublisherId() {
        // Both null and "" count as having no publisher id, and the field starts as "".
        return !TextUtils.isEmpty(publisherId);
    }

    public boolean isTestMode() {
        return testMode;
    }
}
