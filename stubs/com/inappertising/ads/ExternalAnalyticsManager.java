// Stand-in for the external analytics service: only logs that metrics were initialised.
package com.inappertising.ads;

import android.content.Context;
import android.util.Log;

public class ExternalAnalyticsManager {

    public static void initAllMetrics(Context context) {
        Log.i("ExternalAnalytics", "Metrics initialised for " + context.getPackageName());
    }
}
