// Stand-in for the mediation layer's ad model: the app values that override what the context reports.
package com.inappertising.ads.ad.models;

public class Ad {

    public String appPackage;
    public String appVersionName;
    public String appName;

    public Ad() {
    }
}
