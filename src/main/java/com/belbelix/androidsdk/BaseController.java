/*
 * Loads the ads of one placement, binds them to views and reports their fate to a listener;
 * subclasses override onAdsLoaded and displayAd to show them. loadAds first takes pooled ads this
 * controller has not handed out, then posts a BidRequest for the remainder from the SDK executor.
 * Each result comes back through the shared main-thread Handler to onResponse, onAdsLoaded or
 * onAdsFailed. The loading flag refuses a second load until the first is delivered. Impressions
 * and clicks remove ads from the AdPool, and a click records this controller in the shared
 * AdController so the landing page can reach it.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.androidsdk.DynamicConfiguration.Settings;
import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.androidsdk.ui.AdChoicesView;
import com.inappertising.ads.ad.models.Ad;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the ads of one placement from the ad server, keeps them in the placement's AdPool, binds
 * them to views and reports what happens to them to the listener.
 */
public abstract class BaseController<T extends AdListener> {

    /**
     * Shared by every controller; onAdClicked stores the clicked controller here before the
     * landing page opens.
     */
    static final AdController adController = new AdController();
    /**
     * Results of network and impression work are posted here, so pool changes and listener calls
     * run on the main thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    String placementKey;
    /**
     * Held weakly so the controller does not keep an Activity alive; get() may return null, and
     * openLandingPage and showFullscreenVideo both reject anything that is not an Activity.
     */
    WeakReference<Context> contextRef;
    ImageManager imageManager;
    VideoCache videoCache;
    ImpressionManager impressionManager = new ImpressionManager();
    AdPool adPool;
    T adListener;
    /**
     * Cleared by release or setEnabled(false), after which loadAds does nothing.
     */
    boolean enabled = true;
    /**
     * Applied in trackAdView. A hidden ad is set to GONE but is still handed to impression
     * tracking.
     */
    boolean adsVisible = true;
    /**
     * True from the moment a load is accepted until its result is posted back; while true, loadAds
     * refuses new requests.
     */
    boolean loading = false;
    /**
     * Ids of the pooled ads this controller has handed out already.
     */
    Set<String> handedOut = new HashSet<>();
    /**
     * The full-screen video fragment and the id saved with it; closeFullscreenVideo removes the
     * fragment only when the ids match.
     */
    InterstitialFragment videoFragment;
    String videoAdId;

    BaseController(Context context, Ad ad, String placementKey, String adType) {
        this(context, ad, placementKey, null, adType);
    }

    BaseController(Context context, Ad ad, String placementKey, String operationId, String adType) {
        // Makes sure the SDK singleton exists; loadAds, setRequestParams and setLogging reach it
        // later through peekInstance.
        BelbelixSdk.getInstance(context, ad);
        this.placementKey = placementKey;
        contextRef = new WeakReference<>(context);
        imageManager = new ImageManager(context);
        videoCache = new VideoCache(context);
        adPool = new AdPool(context, placementKey);
        BelbelixLogger.log(true, BelbelixLogger.Levels.DEBUG, "Funnel|Controller created", null,
                "placement", placementKey, "operationId", operationId, "adType", adType);
    }

    public static AdController getAdController() {
        return adController;
    }

    /**
     * Loads one ad for the placement.
     */
    public void loadAd() {
        loadAds(1, true);
    }

    /**
     * Takes the pooled ads this controller has not handed out yet and asks the ad server for the
     * rest; one request at a time. Without a server address, the pooled ads alone are delivered.
     * The ads reach onAdsLoaded on the main thread.
     */
    void loadAds(final int count, final boolean hasWaterfall) {
        // A refused call only logs. The listener gets no callback, so a caller waiting on
        // onAdLoaded or onAdFailed hears nothing.
        if (!enabled || loading || count < 1) {
            BelbelixLogger.log(BelbelixLogger.Levels.DEBUG, "No ads requested", null,
                    "placement", placementKey, "enabled", String.valueOf(enabled),
                    "loading", String.valueOf(loading), "count", String.valueOf(count));
            return;
        }
        final List<BaseModel> models = new ArrayList<>();
        for (BaseModel ad : adPool.getAds()) {
            // handedOut.add is false for an id seen before, so each pooled ad goes out at most
            // once per controller. Because add is only reached while there is room, ads beyond the
            // count are not marked and stay available for the next load.
            if (models.size() < count && handedOut.add(ad.getId())) {
                models.add(ad);
            }
        }
        final String serverUrl = DynamicConfiguration.getString("general", Settings.adServerUrl);
        // The pool alone is used when it covers the count, or when there is no server and the pool
        // holds something (&& binds tighter than ||). Example: count 3 with two fresh pooled ads
        // and no URL delivers those two; with a URL set, it asks the server for one more.
        if (models.size() == count || !models.isEmpty() && TextUtils.isEmpty(serverUrl)) {
            // Set before posting, so a second call in the same main-thread turn is refused.
            loading = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loading = false;
                    onAdsLoaded(hasWaterfall, models);
                }
            });
            return;
        }
        // Asks only for what the pool did not cover, here count minus the pooled ads; the flag
        // passed is the inverse of hasWaterfall.
        final BidRequest request = new BidRequest(placementKey, count - models.size(), !hasWaterfall,
                BelbelixSdk.peekInstance().getController());
        // Reached only with an empty pool share, since a non-empty one with no URL was delivered
        // above; the failure is reported at once.
        if (TextUtils.isEmpty(serverUrl)) {
            onAdsFailed(request, AdError.NO_SERVER, null);
            return;
        }
        loading = true;
        // The HTTP post blocks, so it runs on the executor. Its answer or exception is carried
        // back to the main thread.
        BelbelixSdk.executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response = null;
                Exception failure = null;
                try {
                    response = post(serverUrl, request.toJson());
                } catch (Exception e) {
                    failure = e;
                }
                final JSONObject answer = response;
                final Exception error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        onResponse(request, answer, error, models, hasWaterfall);
                    }
                });
            }
        });
    }

    void onResponse(BidRequest request, JSONObject response, Exception error, List<BaseModel> models,
                    boolean hasWaterfall) {
        // A failed request still delivers the pooled ads; NETWORK_ERROR is reported only when
        // there are none.
        if (response == null) {
            if (models.isEmpty()) {
                onAdsFailed(request, AdError.NETWORK_ERROR, error);
            } else {
                onAdsLoaded(hasWaterfall, models);
            }
            return;
        }
        // The configuration in the answer is applied first, so the viewability thresholds and ad
        // lifetimes read later use it.
        DynamicConfiguration.update(response.optJSONObject("config"));
        JSONObject layout = response.optJSONObject("layout");
        if (layout != null) {
            LayoutCache.getInstance().save(placementKey, layout);
        }
        List<BaseModel> received = new ArrayList<>();
        JSONArray ads = response.optJSONArray("ads");
        // Entries that are not JSON objects are skipped. Each received id goes into handedOut so a
        // later load does not hand the same ad out again from the pool.
        for (int i = 0; ads != null && i < ads.length(); i++) {
            JSONObject json = ads.optJSONObject(i);
            if (json != null) {
                BaseModel model = BaseModel.fromJson(json);
                handedOut.add(model.getId());
                received.add(model);
            }
        }
        // Received ads are pooled too, where impressions and clicks later remove them.
        adPool.saveAds(received);
        models.addAll(received);
        // NO_FILL means the server answered, but neither the pool nor the answer gave any ad.
        if (models.isEmpty()) {
            onAdsFailed(request, AdError.NO_FILL, null);
        } else {
            onAdsLoaded(hasWaterfall, models);
        }
    }

    /**
     * Sends the body as UTF-8 JSON and reads the whole reply as one JSON object. A status of 400
     * or more throws, and the connection is disconnected on every path.
     */
    static JSONObject post(String serverUrl, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() >= 400) {
                throw new Exception("Server Response : " + connection.getResponseCode());
            }
            return new JSONObject(new String(AdUtils.readAll(connection.getInputStream()), "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The ads of a load, on the main thread.
     */
    void onAdsLoaded(boolean hasWaterfall, List<BaseModel> models) {
        // Here it only logs; the listener is not told, so delivery to views and listeners belongs
        // to the overriding method.
        BelbelixLogger.log(true, BelbelixLogger.Levels.DEBUG, "Funnel|Ads loaded", null,
                "placement", placementKey, "count", Integer.toString(models.size()));
    }

    /**
     * A load that brought no ads.
     */
    void onAdsFailed(BidRequest request, AdError error, Exception exception) {
        BelbelixLogger.log(true, BelbelixLogger.Levels.ERROR, "Could not load ads", exception,
                "placement", placementKey, "error", error.name());
        // Read once into a local, so the null check and the call use the same listener.
        T adListener = getListener();
        if (adListener != null) {
            adListener.onAdFailed(error);
        }
    }

    /**
     * The display hook; true when an ad was shown.
     */
    boolean displayAd() {
        BelbelixLogger.log(true, BelbelixLogger.Levels.DEBUG, "Funnel|displayAd", null,
                "placement", placementKey);
        // Always false here; subclasses that can show something override it.
        return false;
    }

    public ViewabilityConfig getViewabilityConfig() {
        // Both thresholds are read from the placement's configuration on each call, so an update
        // from a later answer affects the next view that is tracked.
        return new ViewabilityConfig(
                DynamicConfiguration.getInteger(placementKey, Settings.visibilityPercentage),
                DynamicConfiguration.getInteger(placementKey, Settings.visibilityMinTime));
    }

    T getListener() {
        return adListener;
    }

    public void setAdListener(T adListener) {
        this.adListener = adListener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAdsVisible(boolean visible) {
        adsVisible = visible;
    }

    public void setRequestParams(Boolean isTest, String keywords) {
        // Applies to the whole SDK, not just this placement; a null isTest counts as false.
        BelbelixSdk.peekInstance().setTestMode(Boolean.TRUE.equals(isTest));
        BelbelixSdk.peekInstance().setCustomParams(keywords);
    }

    public void setLogging(Boolean logging, String tag) {
        BelbelixSdk.peekInstance().toggleLogging(Boolean.TRUE.equals(logging), tag);
    }

    /**
     * Stops loading, tracking and image loads for good.
     */
    public void release() {
        // Marks the controller disabled first so no new load starts. A request already in flight
        // still posts its result back.
        enabled = false;
        impressionManager.clear();
        imageManager.clear();
        videoCache.clearCallbacks();
    }

    /**
     * Shows or hides a bound ad view and has its impression counted.
     */
    void trackAdView(View view, BaseModel model) {
        // Visibility is set before tracking. An exception from the ImpressionManager is logged and
        // swallowed, so binding carries on.
        view.setVisibility(adsVisible ? View.VISIBLE : View.GONE);
        try {
            impressionManager.track(this, model, view, getViewabilityConfig());
        } catch (Exception e) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not track impression", e);
        }
    }

    /**
     * From the ImpressionManager's thread: the ad was seen, so it leaves the pool.
     */
    void onImpression(View view, final BaseModel model) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Seen ads leave the pool so they are not served again.
                adPool.removeAd(model);
                T adListener = getListener();
                if (adListener != null) {
                    adListener.onAdImpression();
                }
            }
        });
    }

    /**
     * The clicked ad leaves the pool.
     */
    void updateAd(String id) {
        // Loops over a copy so that removing ads cannot disturb the loop; every pooled ad with the
        // id is removed.
        for (BaseModel ad : new ArrayList<>(adPool.getAds())) {
            if (TextUtils.equals(ad.getId(), id)) {
                adPool.removeAd(ad);
            }
        }
    }

    /**
     * Tells the listener, sends the click trackers and opens the landing page; true when handled.
     */
    boolean onAdClicked(BaseModel model, View view, boolean zoom, Ad mediaData) {
        T adListener = getListener();
        if (adListener != null) {
            adListener.onAdClicked();
        }
        // Recorded before the page opens, because the landing page finds the controller through
        // the AdController.
        adController.adCache = this;
        return AdUtils.openLandingPage(contextRef.get(), model.getClickUrl(), model.getClickTrackers(), model,
                model.getProvider());
    }

    /**
     * Shows the ad's video where the layout has a video view, else its image; a video that cannot
     * be downloaded leaves the image.
     */
    void bindMedia(final BaseModel model, final ImageView imageView, final VideoView videoView,
                   final View videoOnlyView) {
        // Video needs both an ad with a video and a video view in the layout. The image view is
        // shown opposite to the video, and videoOnlyView follows the video.
        boolean video = model.hasVideo() && videoView != null;
        if (videoOnlyView != null) {
            videoOnlyView.setVisibility(video ? View.VISIBLE : View.GONE);
        }
        if (videoView != null) {
            videoView.setVisibility(video ? View.VISIBLE : View.GONE);
        }
        if (imageView != null) {
            imageView.setVisibility(video ? View.GONE : View.VISIBLE);
        }
        if (video) {
            videoView.setTracker(new VideoEventTracker(videoView.getContext(), this));
            // On a download error the same views are bound again; they show the image once
            // model.hasVideo() turns false.
            videoCache.loadModel(model, new VideoDownloadTask.Listener() {
                @Override
                public void onSuccess(BaseModel loaded) {
                    videoView.bindVideo(loaded.getVideo());
                }

                @Override
                public void onError(VideoDownloadTask.DownloadException e) {
                    bindMedia(model, imageView, videoView, videoOnlyView);
                }
            }, getListener());
        } else if (imageView != null && model.getImage() != null && !TextUtils.isEmpty(model.getImage().getUrl())) {
            imageManager.load(model.getImage().getUrl(), imageView);
        }
    }

    void bindAdChoices(AdChoicesView view, BaseModel.Image adChoices) {
        if (view == null) {
            return;
        }
        // With no icon URL the AdChoices view is hidden rather than shown blank.
        if (adChoices == null || TextUtils.isEmpty(adChoices.getUrl())) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        imageManager.load(adChoices.getUrl(), view);
        view.setLink(adChoices.getLink());
    }

    /**
     * Fills the views named in the layout's id map with the ad's extra texts and images.
     */
    void bindExtras(View view, HashMap<String, Integer> ids, HashMap<String, String> extras) {
        if (ids == null || extras == null) {
            return;
        }
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            // Extras with no id in the map, or whose view is missing or is neither a TextView nor
            // an ImageView, are skipped. For an ImageView the value is loaded as an image URL.
            Integer id = ids.get(extra.getKey());
            View target = id == null ? null : view.findViewById(id);
            if (target instanceof TextView) {
                ((TextView) target).setText(extra.getValue());
            } else if (target instanceof ImageView) {
                imageManager.load(extra.getValue(), (ImageView) target);
            }
        }
    }

    /**
     * Shows a downloaded video full screen over the Activity's content.
     */
    void showFullscreenVideo(VideoModel video) {
        Context context = contextRef.get();
        // A null or non-Activity context, for example after the weak reference was cleared, only
        // logs.
        if (!(context instanceof Activity) || video == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not show the video full screen");
            return;
        }
        VideoView view = new VideoView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setTracker(new VideoEventTracker(context, this));
        view.bindVideo(video);
        // The fragment and the value taken from the video are kept, so closeFullscreenVideo can
        // match a finished ad against them.
        videoFragment = InterstitialFragment.newInstance(view);
        videoAdId = video.g;
        ((Activity) context).getFragmentManager().beginTransaction()
                .add(android.R.id.content, videoFragment).commitAllowingStateLoss();
    }

    void showFullscreen(VideoView videoView, VideoModel video) {
        showFullscreenVideo(video);
    }

    /**
     * Closes the full-screen video of that ad once it has completed.
     */
    void closeFullscreenVideo(String adId) {
        // With no open fragment or a different id, nothing happens. The field is cleared, so a
        // second call does nothing.
        if (videoFragment != null && TextUtils.equals(adId, videoAdId)) {
            videoFragment.getFragmentManager().beginTransaction().remove(videoFragment)
                    .commitAllowingStateLoss();
            videoFragment = null;
        }
    }
}
