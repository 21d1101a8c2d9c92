/*
 * Follows an ad click URL inside a WebView and reports click events to the tracker lists keyed
 * "click_load", "click_finish", "click_market" and "click_lastRedirection". The constructor may
 * first swap the URL through the controller's redirect map. If the URL is a non-web link that some
 * app can open, it launches that app and finishes before any view is built, leaving webView and
 * progressBar null. Otherwise the WebViewClient records each redirect with the controller,
 * restarts the last-redirection timer and opens the first non-web redirect externally. finish
 * releases the WebView and orientation listener, then calls the subclass's onClose.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layout holding a {@link android.webkit.WebView} that loads the click URL to support click tracking
 * and redirection.<br/>
 */
abstract class RedirectLayout extends RelativeLayout implements View.OnKeyListener
{

    /**
     * Delay in milliseconds before a burst of redirects counts as ended; it is read once, when the
     * class loads, and unboxed when posted.
     */
    private static final Integer latestRedirectionTimeout=DynamicConfiguration.getInteger("general",DynamicConfiguration.Settings.latestRedirection);

    WebView webView;
    ProgressBar progressBar;
    final String clickPrefix="click_";
    List<String> clickResources=null;
    boolean killOnFocusLost=false;
    BaseModel adObject=null;
    HashMap<String,List<String>> urlTrackers;
    AdController controller=null;
    String url=null;
    OrientationChangeListener orientationListener=null;

    /**
     * readConfig must run before openMarket, because openMarket can finish the layout inside this
     * constructor and the debug options are read first.
     */
    public RedirectLayout(Context context, @NonNull AdController controller, @NonNull String url, HashMap<String,List<String>> urlTrackers, BaseModel adObject) {
        super(context);

        this.adObject=adObject;
        this.urlTrackers=urlTrackers;
        this.controller=controller;
        readConfig();

        this.url=url;
        String clickUrl=(DynamicConfiguration.getBoolean("general",DynamicConfiguration.Settings.clickRedirectionMap))?controller.getRedirectUrl(url):url;
        if(openMarket(clickUrl)) {
            return;
        }

        webView=new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            // Counts finished pages so that "click_finish" is sent for the first page only, not
            // for every page after a redirect.
            int pageLoadCount=0;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                logEvent("Funnel|RedirectWebView onPageStarted",url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                // The timer starts at the first redirect and each later redirect pushes it back;
                // it fires only after a gap of the timeout with no redirect, and after firing the
                // task is null so it is not posted again.
                if(latestRedirectionTask!=null){
                    removeCallbacks(latestRedirectionTask);
                    postDelayed(latestRedirectionTask,latestRedirectionTimeout);
                }
                logEvent("Funnel|RedirectWebView redirect",url);
                controller.addRedirection(RedirectLayout.this.url,url);
                // Returning true stops the WebView from loading a URL that was handed to another
                // app; web URLs return false and load normally.
                return openMarket(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    // On a load error the failing URL is handed to an external viewer and the
                    // layout closes; if no activity starts, finish is skipped and the error is
                    // only logged.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl)));
                    finish();
                } catch (Exception e) {
                    BelbelixLogger.log(BelbelixLogger.Levels.ERROR,"RedirectFragment | Could not start redirect Activity",e,"url",failingUrl);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //tracked only for the first finished page
                if(pageLoadCount==0){
                    trackClick(clickPrefix+"finish");
                }
                pageLoadCount++;
                // The progress bar exists whenever these callbacks run, since the client is only
                // set after the early return for market links.
                progressBar.setVisibility(GONE);
                notifyController();
                logEvent("Funnel|RedirectWebView Finished",url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                trackResource(url);
            }
        });
        webView.loadUrl(clickUrl);

        // Added before the WebView so it sits under it in the RelativeLayout's stacking order.
        progressBar=new ProgressBar(context,null,android.R.attr.progressBarStyleLarge);
        progressBar.setVisibility(VISIBLE);
        RelativeLayout.LayoutParams progressParams=new RelativeLayout.LayoutParams(AdUtils.dpToPx(60.0f,context),AdUtils.dpToPx(60.0f,context));
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        setBackgroundColor(Color.WHITE);
        addView(progressBar,progressParams);
        addView(webView);
        setContentDescription("RedirectLayout");

        // The WebView takes focus so the back key reaches onKey instead of the activity.
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        webView.setOnKeyListener(this);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        orientationListener=new OrientationChangeListener(context) {
            @Override
            void onRotationChanged(int rotation) {
                logEvent("Funnel|RedirectWebView_orientationChanged_"+rotation,"");
                // A rotation releases the WebView and stops the listener, but the layout is not
                // closed.
                release();
            }
        };

        trackClick(clickPrefix+"load");
        logEvent("Funnel|RedirectWebView load",url);
    }
    //Runnable to be invoked after a specific time of redirections
    Runnable latestRedirectionTask=new Runnable() {
        @Override
        public void run() {
            trackClick(clickPrefix+"lastRedirection");
            logEvent("Funnel|RedirectWebView latestRedirection","");
            latestRedirectionTask=null;
        }
    };

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-up event finishes the layout; consuming it keeps the back press from also
        // reaching the activity, while key-down returns false.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP)
        {
            logEvent("Funnel|RedirectWebView_KEYCODE_BACK","");
            try {
                finish();
            }catch (Exception e){

            }
            return true;
        }
        return false;
    }
    //clears outstanding data & asks controller to remove layout
    void finish(){
        release();
        onClose();
    }
    abstract void onClose();
    //checks if provided url can start an intent
    boolean openMarket(String url){
        if(url!=null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (AdUtils.isNotWebUrl(url) && AdUtils.canResolveIntent(getContext(), intent)){
                trackClick(clickPrefix+"market");
                getContext().startActivity(intent);
                finish();
                return true;
            }
        }
        return false;
    }
    /**
     * The type is the full tracker key, for example "click_" plus "load"; if there are no
     * trackers, or none for that key, nothing is sent.
     */
    void trackClick(String type){
        if(urlTrackers!=null&&urlTrackers.containsKey(type)){
            AdUtils.sendTrackingUrls(urlTrackers.get(type), (adObject != null) ?adObject.getProvider() : null,"click");
        }
    }
    //reads debugging options from SDK json config
    protected void readConfig(){
        try {
            JSONObject json=DynamicConfiguration.getJSONObject("general", DynamicConfiguration.Settings.debug);
            if(json!=null){
                if(json.has("clickResources")){
                    clickResources = new ArrayList<>();
                    JSONArray array=json.getJSONArray("clickResources");
                    int length=array.length();
                    for(int i=0;i<length;i++){
                        clickResources.add(array.getString(i));
                    }
                }
                if(json.has("killOnFocusLost")){
                    killOnFocusLost = json.getBoolean("killOnFocusLost");
                }
            }
        }catch (Exception e){

        }
    }
    /**
     * Each matching substring logs once, so a URL containing two configured substrings is logged
     * twice.
     */
    void trackResource(String url){
        if(clickResources!=null){
            for (String resource:clickResources){
                if(url.contains(resource)){
                    logEvent("Funnel|RedirectWebView Resource",url);
                }
            }
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus loss, for example when another app opens, refreshes the ad in the cache and closes
        // the layout only if the debug option asks for it.
        if(!hasWindowFocus){
            logEvent("Funnel|RedirectWebView_onWindowFocusChanged_false","");
            notifyController();
            if(killOnFocusLost){
                finish();
            }
        }
    }
    //Release resources
    void release(){
        logEvent("Funnel|RedirectWebView_stopLoading","");
        notifyController();
        if(webView!=null){
            try {
                // The view is detached, blanked and stopped before its clients are cleared and it
                // is destroyed, so no late callback can reach this layout.
                removeView(webView);
                webView.loadUrl("about:blank");
                webView.stopLoading();
                // WebView.onPause only exists from API 11, so it is skipped on Honeycomb itself
                // and older.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                    webView.onPause();
                }
                webView.setWebViewClient(null);
                webView.setWebChromeClient(null);
                webView.destroy();
            }catch (Exception e){
                BelbelixLogger.log(BelbelixLogger.Levels.ERROR,"RedirectFragment_stopLoading",e);
            }
            webView=null;
        }
        if(orientationListener!=null){
            orientationListener.disable();
            orientationListener=null;
        }
    }
    /**
     * Refreshes the cached ad with this ad's id; without an ad object nothing is updated.
     */
    void notifyController(){
        if(adObject!=null){
            controller.getAdCache().updateAd(adObject.getId());
        }
    }
    /**
     * The layout's hash code, and the WebView's while it exists, let log lines from one click be
     * grouped; after release the WebView field is empty.
     */
    void logEvent(String what,String url){
        BelbelixLogger.logEvent(true,BelbelixLogger.Levels.DEBUG,what,null,
                "Redirect", Integer.toString(hashCode()),
                "webview",(webView!=null)?Integer.toString(webView.hashCode()):"",
                "url",url);
    }
}
