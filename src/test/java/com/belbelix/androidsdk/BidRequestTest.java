/*
 * Checks the JSON bid request a carousel load sends, the device facts it draws on, and the order
 * in which dynamic configuration is looked up. Helpers drive Robolectric shadows: net sets or
 * clears the active network, sim sets SIM state and operator, vals joins chosen fields of a JSON
 * object with spaces, and info reads app and carrier fields from a DeviceInfo. The main test sets
 * up network, SIM, location, user and logging, lets a fresh SDK instance be built, then inspects
 * the two requests the server recorded.
 */
package com.belbelix.androidsdk;

import static android.content.Context.*;
import static android.net.ConnectivityManager.*;
import static android.telephony.TelephonyManager.*;
import static com.belbelix.androidsdk.DynamicConfiguration.*;
import static com.belbelix.androidsdk.DynamicConfiguration.Settings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.*;
import android.net.*;
import android.net.NetworkInfo.DetailedState;
import android.telephony.TelephonyManager;
import com.inappertising.ads.ad.models.Ad;
import java.lang.ref.WeakReference;
import java.util.concurrent.FutureTask;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

public class BidRequestTest extends SdkTestBase {

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * A negative type clears the active network; otherwise on picks a connected or idle state.
   */
  static void net(int type, int sub, boolean on) {
    shadowOf((ConnectivityManager) app().getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
        : ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED : DetailedState.IDLE, type, sub, true, on));
  }

  static ShadowTelephonyManager sim(int state, String op) {
    ShadowTelephonyManager t = shadowOf((TelephonyManager) app().getSystemService(TELEPHONY_SERVICE));
    t.setSimState(state);
    t.setSimOperator(op);
    return t;
  }

  /**
   * opt gives null for a missing key and concatenation prints it as null, so expected strings
   * spell out null for absent fields.
   */
  static String vals(JSONObject o, String... keys) {
    String v = "";
    for (String k : keys) {
      v += " " + o.opt(k);
    }
    return v.trim();
  }

  static String info(Ad ad) {
    DeviceInfo i = new DeviceInfo(app(), ad);
    return i.getAppPackage() + " " + i.getAppVersion() + " " + i.getMcc() + " " + i.getMnc();
  }

  @Test
  public void loadSendsBidRequest() throws Exception {
    net(TYPE_WIFI, 0, true);
    ShadowTelephonyManager t = sim(SIM_STATE_READY, "310260");
    t.setNetworkOperatorName("Carrier");
    t.setSimCountryIso("us");
    Location loc = new Location("gps");
    loc.setLatitude(52.5);
    loc.setLongitude(13.4);
    shadowOf((LocationManager) app().getSystemService(LOCATION_SERVICE)).setLastKnownLocation("gps", loc);
    BelbelixUser.yearOfBirth = 1990;
    BelbelixUser.gender = "f";
    BelbelixSdk.peekInstance().toggleLogging(true, "bbx");
    // Running an empty task on the SDK executor and waiting for it lets work already queued there
    // finish before the instance is cleared.
    FutureTask<Void> idle = new FutureTask<>(() -> null);
    BelbelixSdk.executor.execute(idle);
    idle.get();
    // Clearing the instance and the Google init flag means the SDK used below is built anew for
    // this test; the log check further down expects a message starting with Google play.
    BelbelixSdk.instance = null;
    DeviceInfo.googleInitDone = false;
    System.setProperty("http.agent", "UA/1");
    configure(new JSONObject().put("carouselLength", 2));
    CarouselController c = new CarouselController(activity, "carousel", "interstitial");
    BelbelixSdk sdk = BelbelixSdk.peekInstance();
    // getInstance with an Ad must return the object peekInstance just created.
    assertSame(sdk, BelbelixSdk.getInstance(app(), new Ad()));
    sdk.setPublisherId("pub-1");
    c.setRequestParams(true, "k=v");
    c.loadAd();
    // Waiting for loading to end before the second loadAd keeps the two requests apart.
    await(() -> server.getBidRequests().size() == 1 && !c.loading);
    c.loadAd();
    await(() -> server.getBidRequests().size() == 2);
    BelbelixUser.yearOfBirth = null;
    BelbelixUser.gender = null;
    sdk.toggleLogging(false, null);
    System.clearProperty("http.agent");
    JSONObject r = new JSONObject(server.getBidRequests().get(0)), d = r.getJSONObject("device");
    String geo = "{\"lng\":13.4,\"lat\":52.5}";
    // Expected values follow the order of the keys listed; ifa and didsha1 are null because no
    // advertising id is set in this test.
    assertEquals("UA/1 en 320 470 PORTRAIT 2 robolectric robolectric 15 35 false null null " + geo,
        vals(d, "ua", "language", "width", "height", "orientation", "connectiontype", "make", "model", "osv",
            "osapilevel", "dnt", "ifa", "didsha1", "geo"));
    assertTrue(ShadowLog.getLogsForTag("bbx").stream().anyMatch(l -> l.msg.startsWith("Google play")));
    // The five-digit operator 310260 is split into 310 and 260.
    assertEquals("Carrier us 310 260", vals(d.getJSONObject("carrier"), "carrierName", "isoCountryCode",
        "mobileCountryCode", "mobileNetworkCode"));
    String uuid = app().getSharedPreferences("BelbelixUUID", 0).getString("BelbelixUUID", null);
    assertEquals(uuid + " 1990 f " + geo, vals(r.getJSONObject("user"), "uuid", "yob", "gender", "geo"));
    // mediationAdapter carries the publisher id set above, and configVersion is test.
    assertEquals("3.8.1 2.10.0 true pub-1 test {\"player\":\"NoPlayerAvailable\"}", vals(r.getJSONObject("meta"),
        "sdkVersion", "apiVersion", "sandbox", "mediationAdapter", "configVersion", "video"));
    assertEquals("carousel 2", vals(r.getJSONObject("placement"), "name", "slots", "cachedLayoutVer"));
    assertEquals(app().getPackageName() + " 1.2", vals(r.getJSONObject("app"), "bundle", "version"));
    r = new JSONObject(server.getBidRequests().get(1));
    // The second request carries configVersion 1 instead of test, cachedLayoutVer 1, and asks for
    // 5 slots rather than the 2 configured for the first.
    assertEquals("1 carousel 5 1", r.getJSONObject("meta").get("configVersion") + " "
        + vals(r.getJSONObject("placement"), "name", "slots", "cachedLayoutVer"));

    assertTrue(sdk.hasPublisherId());
    // An empty and a null publisher id both count as having none.
    for (String id : new String[] {"", null}) {
      sdk.setPublisherId(id);
      assertFalse(sdk.hasPublisherId());
    }
  }

  @Test
  public void deviceInfoRules() throws Exception {
    Ad ad = new Ad();
    ad.appPackage = "com.pub";
    ad.appVersionName = "9";
    // A two-digit operator and an absent SIM both give null mcc and mnc, while package and version
    // come from the Ad's fields.
    sim(SIM_STATE_READY, "12");
    assertEquals("com.pub 9 null null", info(ad));
    sim(SIM_STATE_ABSENT, "12345");
    assertEquals("com.pub 9 null null", info(ad));
    sim(SIM_STATE_READY, "12345");
    // An Ad with no package or version falls back to the app's own, and operator 12345 splits into
    // 123 and 45.
    assertEquals(app().getPackageName() + " 1.2 123 45", info(new Ad()));
    DeviceInfo info = new DeviceInfo(app(), null);
    // Each row holds network type, subtype and the expected connection type string; a negative
    // subtype makes net report the network as not connected, and type -1 removes the network.
    for (int[] k : new int[][] {{TYPE_WIFI, 0, 2}, {TYPE_MOBILE, NETWORK_TYPE_LTE, 6},
        {TYPE_MOBILE, NETWORK_TYPE_EDGE, 4}, {TYPE_MOBILE, NETWORK_TYPE_UMTS, 5}, {TYPE_MOBILE, NETWORK_TYPE_NR, 3},
        {TYPE_ETHERNET, 0, 0}, {TYPE_WIFI, -1, 0}, {-1, 0, 0}}) {
      net(k[0], k[1], k[1] >= 0);
      assertEquals(String.valueOf(k[2]), info.getConnectionType());
    }
    assertEquals("PORTRAIT", info.getOrientation());
    RuntimeEnvironment.setQualifiers("land");
    assertEquals("LANDSCAPE", info.getOrientation());
    // With the context reference emptied, orientation keeps its last value instead of following
    // the port qualifier.
    info.contextRef = new WeakReference<>(null);
    RuntimeEnvironment.setQualifiers("port");
    assertEquals("LANDSCAPE", info.getOrientation());
    DeviceInfo.advertisingId = "ad-id";
    JSONObject d = new BidRequest("x", 1, false, info).buildDeviceJson();
    DeviceInfo.advertisingId = null;
    // didsha1 is the SHA-1 of the advertising id as AdUtils.sha1 computes it.
    assertEquals("ad-id " + AdUtils.sha1("ad-id"), vals(d, "ifa", "didsha1"));
  }

  @Test
  public void configLookUpOrder() throws Exception {
    // The carousel section overrides general for carouselLength; other placements fall back to
    // general, and keys set only in general still resolve for carousel.
    update(new JSONObject("{\"version\":\"2\",\"general\":{\"carouselLength\":3,\"visibilityMinTime\":7},"
        + "\"carousel\":{\"carouselLength\":4}}"));
    init(app());
    assertEquals("2", getConfigVersion());
    assertEquals(4, (int) getInteger("carousel", carouselLength));
    assertEquals(3, (int) getInteger("list", carouselLength, 9));
    assertEquals(7, (int) getInteger("carousel", visibilityMinTime));
    // A default passed in wins when no section sets visibilityPercentage; without one the result
    // is 50.
    assertEquals(100, (int) getInteger("carousel", visibilityPercentage, 100));
    assertEquals(50, (int) getInteger("carousel", visibilityPercentage));
  }
}
