/*
 * Starts the ads library's analytics when the app launches, and offers static lookups for the app
 * key stored in manifest metadata, a fixed package name and version, and the Unity player
 * activity.
 */
package puzzle.capitals.jigsaw;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.inappertising.ads.ExternalAnalyticsManager;

public class MyApplication extends android.support.multidex.MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after the superclass setup so analytics starts with the application already
        // initialised.
        ExternalAnalyticsManager.initAllMetrics(this);
    }

    public static String getAppName(Context context) {
        ApplicationInfo ai;
        // Returned unchanged only when the package lookup fails.
        String appName = "n/a";
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Bundle.getString yields null when this key is absent.
            appName = bundle.getString("com.inappertising.ads.APPLICATION_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    public static String getPackage() {
        return "puzzle.jigsaw.cat.puzzles";
    }

    public static String getVersion() {
        return "1.2";
    }

    public static Class getActivityClass() {
        return UnityPlayerActivity.class;
    }

    public static String getActivityName() {
        return UnityPlayerActivity.class.getName();
    }

}
