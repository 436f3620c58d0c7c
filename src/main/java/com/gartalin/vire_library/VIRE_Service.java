/*
 * Bound service that keeps a hidden WebView with the ad page loaded in background mode, so an ad
 * can be fetched before it is shown. initialize creates the WebView and starts the page load with
 * a timer. Until the page calls jsReady, that timer is non-null and requestAd only stores its
 * arguments, which jsReady then replays. Once the page is ready, requestAd asks it to fetch an ad,
 * and the page answers through adAvailable or noAdAvailable; these update adAvailability and
 * notify VIRE. A failed load marks the ad unavailable and retries after RETRY_TIMER ms.
 */
package com.gartalin.vire_library;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VIRE_Service extends Service implements VireInterface {
    public static final String TAG = "VIRE_Service";
    private static final long RETRY_TIMER = 2000; // ms

    /**
     * Set when requestAd arrives before the page is ready, and cleared when jsReady replays the
     * request.
     */
    private boolean requestAdDurInit = false;
    private long requestAdTimeoutMillis = 0;
    private WebView webview = null;
    private IBinder binder = new VIRE_Binder();
    private Timer pageLoadTimer = null;
    private Timer reloadTimer = null;
    private VireSettings settings = null;

    AdSettings adSettings = null;
    VireAdAvailability adAvailability = new VireAdAvailability();
    /**
     * Blocks a second startAdRequest until the page answers through adAvailable or noAdAvailable.
     */
    private boolean adRequestInProgress = false;

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void pageLoadFailed(String url) {
        // Set ad unavailable, immediately
        Log.w(TAG, "pageLoadFailed, setting AdState.Unavailable");
        adAvailability.state = AdState.Unavailable;

        if (pageLoadTimer != null) {
            pageLoadTimer.cancel();
        }
        pageLoadTimer = null;

        // Reset background worker if loading the webpage failed for any reason
        if (reloadTimer != null) {
            reloadTimer.cancel();
        }
        // A new Timer is created each time because a cancelled Timer can't schedule again.
        reloadTimer = new Timer();
        reloadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the timer thread after this single run.
                reloadTimer.cancel();
                if(pageLoadTimer != null) {
                    pageLoadTimer.cancel();
                }
                // The retry reuses the existing WebView and settings. No ad settings are passed in
                // background mode.
                pageLoadTimer = VireSupport.loadUrl(VIRE_Service.this, webview, settings, null, AppMode.Background);
            }
        }, RETRY_TIMER);
    }

    public void initialize(VireSettings settings) {
        if (settings == null) {
            throw new RuntimeException("VireSettings is null");
        }

        Log.i(TAG, "Initializing webview in background service " +  settings);

        this.settings = settings;
        webview = VireSupport.makeWebView(this);

        // A non-null pageLoadTimer is what requestAd treats as the page not being ready yet.
        pageLoadTimer = VireSupport.loadUrl(this, webview, settings, null, AppMode.Background);
    }

    public void preUnityHook() {};
    public void postUnityHook() {};

    @JavascriptInterface
    public void jsReady() {
        Log.i(TAG, "jsReady");
        if(pageLoadTimer != null) {
            pageLoadTimer.cancel();
        }
        pageLoadTimer = null;

        // adSettings is checked because the replay needs the settings stored by the early
        // requestAd.
        if (requestAdDurInit && adSettings != null) {
            Log.i(TAG, "requestAd(): restart -> service is initialized;");
            requestAd(requestAdTimeoutMillis, adSettings);
            requestAdDurInit = false;
        }
    }

    @JavascriptInterface
    public void noAdAvailable() {
        Log.i(TAG, "No ad available");
        adRequestInProgress = false;
        adAvailability.state = AdState.Unavailable;
        VIRE.noAdReady();
    }

    @JavascriptInterface
    public void adAvailable(String adData) {
        adRequestInProgress = false;

        try {
            Log.i(TAG, "Got ad: " + adData);
            adAvailability.state = AdState.Available;
            // Stores the payload in the AdSettings of the latest request. VIRE.showAd passes this
            // object to the activity.
            adSettings.adData = adData;
            VIRE.adReady();

        } catch (Exception e) {
            Log.e(TAG, "Failed to parse ad data: " +  e.getMessage());
            VIRE.noAdReady();
        }
    }

    public void requestAd(long timeoutMillis, AdSettings ad) {
        if (pageLoadTimer != null) {
            Log.w(TAG, "requestAd(): Background worker isn't ready, wait for service");
            requestAdDurInit = true;
            requestAdTimeoutMillis = timeoutMillis;
            adSettings = ad;
            return;
        }

        if (adRequestInProgress) {
            Log.w(TAG, "Ad request is already in progress");
            return;
        }

        adSettings = ad;
        adRequestInProgress = true;
        // Locale.US keeps %d in ASCII digits. For example, 1000 yields startAdRequest(1000).
        String js = String.format(Locale.US, "vire.ad.room.android.startAdRequest(%d)", timeoutMillis);
        VireSupport.executeJavascript(this.webview, js);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate Service");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind Service");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "onUnbind Service");
        if(pageLoadTimer != null) {
            pageLoadTimer.cancel();
        }
        pageLoadTimer = null;

        if (reloadTimer != null) {
            reloadTimer.cancel();
        }

        if (webview != null) {
            webview.destroy();
        }
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    /**
     * Local binder: the client casts it and calls getService to use this instance directly.
     */
    class VIRE_Binder extends Binder {
        VIRE_Service getService() {
            return VIRE_Service.this;
        }
    }
}
