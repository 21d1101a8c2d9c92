/*
 * Requests each tracking URL in a list, retrying failures over several passes. run walks the list
 * once per pass while holding the list's lock, removing every URL that track reports as done, and
 * stops early once the list is empty. track returns true for a success, an HTTP error code or a
 * URL that cannot be opened, and false only for failures during the connection, so only those are
 * retried. Failures are logged with a type from classify, and "final" marks the last attempt.
 */
package com.belbelix.androidsdk;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

/**
 * Runnable implementation that attempts to track a {@link java.util.List} of tracking URLs
 * for a specific number of tries.
 */
public class UrlTracker implements Runnable
{
    /**
     * Used internally to define the number of retries to perform
     */
    int retries = 1;

    /**
     * {@link java.util.List} holding the urls to track
     */
    List<String> urls;
    /**
     * Provider and track type are passed only to failure logs; a null provider is logged as "-".
     */
    String provider;
    String trackType;

    public UrlTracker(List<String> urls,String provider,String trackType) {
        // Takes the pass count from the SDK's dynamic configuration.
        this(urls, DynamicConfiguration.getInteger("general", DynamicConfiguration.Settings.trackerReqRetries).intValue(), provider,trackType);
    }

    public UrlTracker(List<String> urls, int numOfRetries,String provider,String trackType){
        this.urls = urls;
        this.retries = numOfRetries;
        this.provider=provider;
        this.trackType=trackType;
    }

    @Override
    public void run()
    {
        if(urls!=null) {
            // With retries of 0 or less no pass runs and nothing is sent. With 3, a URL that times
            // out twice and then answers is logged with final false on passes 0 and 1, and removed
            // on pass 2.
            for (int i = 0; i < retries; i++){
                // Locking the list lets the removals below run without other code that locks the
                // same list changing it; the list must support Iterator.remove.
                synchronized (urls) {
                    Iterator<String> iterator=urls.iterator();
                    while (iterator.hasNext()){
                        String url=iterator.next();
                        if (track(url,i==(retries-1))) {
                            iterator.remove();
                            BelbelixLogger.logEvent(true,BelbelixLogger.Levels.DEBUG,"Funnel|UrlTracker track ",null,
                                    "url",url);
                        }
                    }
                    if(urls.isEmpty()) {
                        break;
                    }
                }
            }
        }
        // Drops the reference so the tracker cannot send the same list again.
        urls=null;
    }

    //track url synchronously
    boolean track(String url,boolean isFinalTry) {
        HttpURLConnection urlConnection;
        try {
            // A failure here, such as an invalid URL, is logged as final and reported as done,
            // since another pass would fail the same way.
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
        } catch (Exception e) {
            //a url that cannot be opened is not retried
            logFailure(e,url,classify(e),provider,trackType,true);
            return true;
        }
        try {
            // The same value, in milliseconds, sets both the connect and read timeouts; when it is
            // null the connection's defaults stay.
            Integer timeout=DynamicConfiguration.getNullableInteger("general",DynamicConfiguration.Settings.trackerReqTimeout);
            if(timeout!=null) {
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
            }
            urlConnection.connect();
            int responseCode=urlConnection.getResponseCode();
            // A status of 400 or more is logged as final but still returns true, so the server's
            // answer counts as delivered and is not retried.
            if(responseCode>=400){
                logFailure(new Exception("Server Response : "+responseCode),url,"HTTP_"+responseCode,provider,trackType,true);
            }
            return true;
        } catch (Exception e) {
            logFailure(e,url,classify(e),provider,trackType,isFinalTry);
        }finally {
            try {
                // The finally block runs on both the return true path and the exception path, so
                // the connection is always disconnected.
                urlConnection.disconnect();
            }catch (Exception e){
                logFailure(e,url,classify(e),provider,trackType,true);
            }
        }
        return false;
    }
    /**
     * Known network errors get fixed labels, for example a MalformedURLException becomes
     * "INVALID_URL"; others keep their class simple name, such as "UnknownHostException".
     */
    private String classify(Exception e){
        String type=e.getClass().getSimpleName();
        if(e instanceof SocketTimeoutException){
            type="SOCKET_TIMEOUT";
        }else if(e instanceof ConnectException){
            type="CONNECTION_REFUSED";
        }else if(e instanceof MalformedURLException||e instanceof IllegalArgumentException){
            type="INVALID_URL";
        }
        return type;
    }
    //logs a tracking failure
    void logFailure(Exception e,String url,String errorType,String provider,String trackType,boolean isFinal) {
        BelbelixLogger.logEvent(true,BelbelixLogger.Levels.ERROR,"TrackerThread | Couldn't track url",e,
                "url",url,
                "provider",(provider==null)?"-":provider,
                "errorType",errorType,
                "final",String.valueOf(isFinal),
                "trackType",trackType);
    }
}
