/*
 * Builds the JSON body of a bid request for one placement from a DeviceInfo, user settings and
 * SDK-wide state. toJson assembles user, device, meta, placement and app objects plus the
 * preloading flag, each from its own builder, and buildGeoJson is shared by user and device.
 * Values are read when toJson runs, not when the request is constructed, so figures such as
 * orientation reflect that moment.
 */
package com.belbelix.androidsdk;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

class BidRequest {

    String name;
    int slots;
    boolean preloading;
    DeviceInfo deviceInfo;

    BidRequest(String name, int slots, boolean preloading, DeviceInfo deviceInfo) {
        this.name = name;
        this.slots = slots;
        this.preloading = preloading;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Any JSONException from a builder propagates to the caller.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", buildUserJson());
        json.put("device", buildDeviceJson());
        json.put("meta", buildMetaJson());
        json.put("placement", buildPlacementJson());
        json.put("preloading", preloading);
        json.put("app", buildAppJson());

        return json;
    }

    JSONObject buildUserJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("uuid", deviceInfo.getUuid());
        // Without a location buildGeoJson returns null, and org.json's put with a null value
        // removes the key, so geo is left out.
        json.put("geo", buildGeoJson());
        json.put("yob", BelbelixUser.getYearOfBirth());
        json.put("gender", BelbelixUser.getGender());

        return json;
    }

    JSONObject buildGeoJson() throws JSONException {
        JSONObject json = new JSONObject();
        Location loc = deviceInfo.getLocation();
        if (loc == null) {
            // A missing location gives null rather than an empty object.
            json = null;
        } else {
            json.put("lng", loc.getLongitude());
            json.put("lat", loc.getLatitude());
        }
        return json;
    }

    JSONObject buildDeviceJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("dnt", deviceInfo.isLimitAdTracking());
        json.put("ua", deviceInfo.getUserAgent());
        json.put("geo", buildGeoJson());
        json.put("carrier", buildCarrierJson());
        json.put("language", deviceInfo.getLanguage());

        json.put("ifa", deviceInfo.getAdvertisingId());
        json.put("didsha1", deviceInfo.getDidSha1());
        json.put("dpidsha1", null); // no DPID is sent

        json.put("make", deviceInfo.getManufacturer());
        json.put("model", deviceInfo.getModel());
        json.put("platform", deviceInfo.getPlatform());
        json.put("os", "Android");
        json.put("osv", deviceInfo.getOsVersion());
        json.put("osapilevel", deviceInfo.getApiLevel());
        json.put("connectiontype", deviceInfo.getConnectionType());
        json.put("devicetype", 1);
        json.put("width", deviceInfo.getScreenWidth());
        json.put("height", deviceInfo.getScreenHeight());
        json.put("orientation", deviceInfo.getOrientation());

        return json;
    }

    JSONObject buildMetaJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("sdkVersion", BelbelixSdk.getSdkVersion());
        json.put("apiVersion", BelbelixSdk.getCoreVersion());
        // peekInstance is dereferenced directly, so the SDK instance must exist before a request
        // is serialized.
        json.put("sandbox", BelbelixSdk.peekInstance().isTestMode());

        // The publisher ID is sent under the mediationAdapter key.
        json.put("mediationAdapter", BelbelixSdk.peekInstance().getPublisherId());
        json.put("configVersion", DynamicConfiguration.getConfigVersion());
        json.put("video", buildVideoJson());

        return json;
    }

    JSONObject buildVideoJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("player",
                 (AdUtils.hasExoPlayer() ? "Exoplayer" : "NoPlayerAvailable"));
        return json;
    }

    JSONObject buildPlacementJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("name", name);
        json.put("slots", slots);
        // LayoutCache.init must have run, or getInstance returns null; the version is read from
        // the placement's stored JSON, with an empty string when it is absent.
        json.put("cachedLayoutVer", LayoutCache.getInstance()
                                                .getCachedLayoutVersion(name));
        return json;
    }

    JSONObject buildAppJson() throws JSONException {
        JSONObject json = new JSONObject();

        // Package and version come from DeviceInfo, which prefers values set on the ad.
        json.put("bundle", deviceInfo.getAppPackage());
        json.put("version", deviceInfo.getAppVersion());

        return json;
    }

    JSONObject buildCarrierJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("carrierName", deviceInfo.getCarrierName());
        json.put("isoCountryCode", deviceInfo.getIsoCountry());
        // Country and network codes are null unless the SIM was ready when DeviceInfo was built,
        // and put then drops those keys.
        json.put("mobileCountryCode", deviceInfo.getMcc());
        json.put("mobileNetworkCode", deviceInfo.getMnc());

        return json;
    }

}
