/*
 * Gathers a snapshot of device, app, carrier, location, screen and network facts when constructed,
 * with most probes in their own try block so one failure leaves just that field null or zero. The
 * advertising ID, the limit-tracking flag and the UUID are static, so all instances share them.
 * The ID is fetched on a background task, and the UUID is kept in SharedPreferences across runs.
 * Orientation and connection type are read again on each call rather than taken from the snapshot.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.inappertising.ads.ad.models.Ad;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class DeviceInfo {

    // Shared across instances
    static String uuidPrefKey = "BelbelixUUID";
    /**
     * Set after the first fetch attempt, whether it succeeds or fails; later fetchAdvertisingId
     * calls in the process then do nothing.
     */
    static boolean googleInitDone = false;
    static boolean limitAdTracking = false;
    /**
     * Stays null until the background fetch succeeds, so requests built earlier carry no ifa.
     */
    static String advertisingId = null;
    /**
     * Reassigned by each constructor from preferences; it is the same value unless storage is
     * unavailable.
     */
    static String uuid = null;

    // Local platform info
    String appPackage;
    String appName;
    String appVersion;
    String carrierName;
    String mobileCountryCode;
    String mobileNetworkCode;
    String isoCountryCode;
    Location lastLocation;
    String language;
    ConnectivityManager connectivityManager;
    /**
     * Weak so this object does not keep the context alive; getOrientation falls back to the stored
     * value once the context is collected.
     */
    WeakReference<Context> contextRef;
    int screenWidth;
    int screenHeight;
    String orientation;
    // current ad instance
    Ad ad;

    DeviceInfo(Context context, Ad ad) {
        // reference to current ad instance
        this.ad = ad;
        // Init fields
        appPackage = null;
        appName = null;
        appVersion = null;
        carrierName = null;
        mobileCountryCode = null;
        mobileNetworkCode = null;
        isoCountryCode = null;
        lastLocation = null;
        language = null;
        connectivityManager = null;
        contextRef = null;
        contextRef = new WeakReference<Context>(context);
        // Get Location
        try {
            LocationManager locmgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are considered, and only their last known fix is read, which
            // may be old or null; no new fix is requested.
            String bestLocationProvider = locmgr.getBestProvider(new Criteria(), true);

            if (bestLocationProvider != null) {
                lastLocation = locmgr.getLastKnownLocation(bestLocationProvider);
            }
        } catch (Exception e) {
            lastLocation = null;
        }
        // Get connectivity manager
        try {
            connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            // no action needed
        }

        // Get application package
        try {
            // Values set on the ad override what the context reports; without an ad the context's
            // are used.
            if (ad == null || TextUtils.isEmpty(ad.appPackage)) {
                appPackage = context.getPackageName();
            } else {
                appPackage = ad.appPackage;
            }
        } catch (Exception e) {
            // no action needed in this case
        }
        // Get application version
        try {
            if (ad == null || TextUtils.isEmpty(ad.appVersionName)) {
                appVersion = context
                        .getApplicationContext()
                        .getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0)
                        .versionName;
            } else {
                appVersion = ad.appVersionName;
            }
        } catch (Exception e) {
            // no action needed in this case
        }
        try {
            // With a null ad this throws, and the catch leaves appName null; a label without a
            // resource id (labelRes 0) also ends in the catch.
            if (TextUtils.isEmpty(ad.appName)) {
                appName = context.getString(context.getApplicationInfo().labelRes);
            } else {
                appName = ad.appName;
            }
        } catch (Exception e) {
            // no action needed in this case
        }
        // Get carrier name
        try {
            TelephonyManager telMgr =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                carrierName = telMgr.getNetworkOperatorName();
            } catch (Exception e) {
                // no action needed in this case
            }
            try {
                // Codes are read only when the SIM is ready; for example, an operator string of
                // 12345 gives country 123 and network 45.
                if (telMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    String networkOperator = telMgr.getSimOperator();
                    mobileCountryCode = networkOperator.substring(0, 3);
                    // A string shorter than three characters throws, leaving both codes null.
                    mobileNetworkCode = networkOperator.substring(3);
                }
            } catch (Exception e) {
                // no action needed in this case
            }
            try {
                isoCountryCode = telMgr.getSimCountryIso();
            } catch (Exception e) {
                // no action needed in this case
            }
        } catch (Exception e) {
        }

        // Get language from device
        try {
            // Only the language part of the locale, such as en, is kept.
            language = context.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
        }

        // Get Device Display metrics
        try {
            DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
            // Pixels at construction time; unlike orientation, these are not refreshed later.
            screenWidth = mDisplayMetrics.widthPixels;
            screenHeight = mDisplayMetrics.heightPixels;
        } catch (Exception e) {

        }

        // Get orientation
        orientation = computeOrientation(context);

        // Each new instance starts a task while the ID is still null, but once googleInitDone is
        // set, later tasks return at once.
        if (advertisingId == null) {
            // Fetch advertising ID in the background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // executeOnExecutor runs the task on the SDK's shared executor; it exists only
                // from API 11, so older devices use execute.
                new AdvertisingIdTask(context).executeOnExecutor(BelbelixSdk.executor);
            } else {
                new AdvertisingIdTask(context).execute();
            }
        }

        // Load or generate a persistent UUID
        SharedPreferences prefs = context.getSharedPreferences(uuidPrefKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(uuidPrefKey)) {
                // The key is known to be present, so the stored string is returned rather than the
                // random default.
                uuid = prefs.getString(uuidPrefKey, UUID.randomUUID().toString());
            } else {
                uuid = UUID.randomUUID().toString();
                // commit writes synchronously, so the UUID is stored before the constructor
                // returns.
                prefs.edit().putString(uuidPrefKey, uuid).commit();
            }
        }
        // Fallback if all those fail
        if (TextUtils.isEmpty(uuid)) {
            // The TMP- prefix marks an ID made here that was not written to preferences.
            uuid = "TMP-" + UUID.randomUUID().toString();
        }
    }

    /**
     * Runs fetchAdvertisingId off the main thread, since the Play services lookup blocks and is
     * not allowed on the main thread.
     */
    public class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {

        Context context;

        AdvertisingIdTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            fetchAdvertisingId(context);
            // Dropping the context lets it be collected even if the task object lives on.
            context = null;
            return null;
        }
    }

    /**
     * Fills the static ID and tracking flag; on any failure both keep their previous values, which
     * are null and false at start.
     */
    public void fetchAdvertisingId(Context context) {
        if (!googleInitDone) {
            try {
                AdvertisingIdClient.Info adInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(context);
                advertisingId = adInfo.getId();
                limitAdTracking = adInfo.isLimitAdTrackingEnabled();
            } catch (IOException e) {
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Google play Services: IOException", e);
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely.
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Google play Services: GooglePlayServicesNotAvailableException", e);
            } catch (GooglePlayServicesRepairableException e) {
                // Google Play Services is not available, but user can fix this -> Log this only
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Google play Services: GooglePlayServicesRepairableException", e);
            } catch (IllegalStateException e) {
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Google play Services: IllegalStateException", e);
            } catch (Exception e) {
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Google play Services", e);
            } finally {
                // Set in finally so that a failure is not retried by later instances either.
                googleInitDone = true;
            }
        }
    }

    public String getUserAgent() {
        // The runtime's default HTTP user agent property, which may be null.
        return System.getProperty("http.agent");
    }

    public Location getLocation() {
        return lastLocation;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public boolean isLimitAdTracking() {
        return limitAdTracking;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDidSha1() {
        // Recomputed from the current advertising ID on each call, so it follows the ID once the
        // background fetch completes.
        return AdUtils.sha1(getAdvertisingId());
    }

    public String getLanguage() {
        return language;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Maps the active network to a string code: 0 for none or other, 2 for Wi-Fi, 3 for unknown
     * mobile, 4 for 2G-class, 5 for 3G-class and 6 for LTE; for example, a connected HSPA network
     * gives 5.
     */
    public String getConnectionType() {
        String ret = "0";

        // Relies on connectivityManager from the constructor; a network that is absent or not
        // connected keeps the result at 0.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    ret = "2";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            ret = "4";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            ret = "4";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            ret = "4";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            ret = "5";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            ret = "5";
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            ret = "4";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            ret = "5";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            ret = "5";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            ret = "5";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            // falls through to the same value as EHRPD
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            ret = "5";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            ret = "5";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            ret = "5";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            ret = "4";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            ret = "6";
                            break;
                        // Unknown
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        default:
                            ret = "3";
                            break;
                    }
                    break;
                // Neither Wifi nor Mobile -> Unknown
                default:
                    ret = "0";
                    break;
            }
        }

        return ret;
    }

    public String getOrientation() {
        // While the context is alive, orientation is recomputed and stored; after the context is
        // collected, the last stored value is returned.
        if (this.contextRef == null || this.contextRef.get() == null) {
            // Weak reference could return NULL
            return this.orientation;
        } else {
            this.orientation = computeOrientation(contextRef.get());
            return this.orientation;
        }
    }

    /**
     * Returns UNDEFINED for a null context, an unreadable configuration, or any orientation other
     * than landscape or portrait.
     */
    private String computeOrientation(Context context) {
        if (context == null) {
            return "UNDEFINED";
        } else {
            int orientId = Configuration.ORIENTATION_UNDEFINED;
            try {
                orientId = context.getResources().getConfiguration().orientation;
            } catch (Exception e) {
            }
            switch (orientId) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    return "LANDSCAPE";
                case Configuration.ORIENTATION_PORTRAIT:
                    return "PORTRAIT";
                default:
                    return "UNDEFINED";
            }
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public String getPlatform() {
        return "Android";
    }

    public String getMcc() {
        return mobileCountryCode;
    }

    public String getMnc() {
        return mobileNetworkCode;
    }

    public String getIsoCountry() {
        return isoCountryCode;
    }

}
