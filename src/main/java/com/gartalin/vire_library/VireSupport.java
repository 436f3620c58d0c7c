/*
 * Static helpers that the background service and the ad activity share through VireInterface.
 * makeWebView builds a JavaScript-enabled WebView: the page can call the interface object, and
 * load errors go to pageLoadFailed. loadUrl builds the page URL from the settings and loads it on
 * the main thread. It also starts a one-shot Timer that calls pageLoadFailed unless the caller
 * cancels it in time. executeJavascript sends later calls into the page on the main thread, and
 * startUnityApplication hands the ad's result to Unity between the interface's two hooks.
 */
package com.gartalin.vire_library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

final class VireSupport {
    private static final String TAG = "VireSupport";
    private static final String JS_INTERFACE = "VIRE";

    static WebView makeWebView(final VireInterface vireInterface) {
        WebView webview = new WebView(vireInterface.getContext());
        webview.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the interface object under the global name VIRE, and the page's
        // answers such as jsReady come back through it.
        webview.addJavascriptInterface(vireInterface, JS_INTERFACE);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w(TAG, "Page failed to load: " + failingUrl + " " + description);
                vireInterface.pageLoadFailed(failingUrl);
            }
        });
        return webview;
    }

    static Timer loadUrl(final VireInterface vireInterface, final WebView webview, VireSettings settings, AdSettings adSettings, AppMode mode) {
        Uri.Builder builder = Uri.parse(settings.adUrl).buildUpon()
            .appendQueryParameter("app_id", settings.app_id)
            .appendQueryParameter("app_version", settings.app_version)
            .appendQueryParameter("advertisingId", settings.advertisingId)
            .appendQueryParameter("bundleId", settings.bundleId)
            .appendQueryParameter("api_version", String.valueOf(VIRE.API_VERSION))
            .appendQueryParameter("mode", mode.toString());
        // Only an ad's own settings add vrEnabled; with null, as for the background page, the URL
        // has no vrEnabled parameter at all.
        if (adSettings != null) {
            builder.appendQueryParameter("vrEnabled", String.valueOf(adSettings.vrEnabled));
        }
        final String url = builder.build().toString();
        Log.i(TAG, "Loading " + url);

        // WebView must be used on the main thread, so the load is posted and happens after this
        // method returns, with the timer below already running.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl(url);
            }
        });

        Timer pageLoadTimer = new Timer();
        // Runs once on the Timer's own thread after pageLoadTimeoutMillis. Nothing here cancels
        // it, so the caller must cancel the returned Timer when the page reports ready, or the
        // page fails even after loading.
        pageLoadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.w(TAG, "Page didn't say jsReady in time: " + url);
                vireInterface.pageLoadFailed(url);
            }
        }, settings.pageLoadTimeoutMillis);
        return pageLoadTimer;
    }

    static void executeJavascript(final WebView webview, final String js) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Evaluating " + js);
                // The null callback discards whatever the script returns.
                webview.evaluateJavascript(js, null);
            }
        });
    }

    static void startBrowser(Activity activity, String url) {
        Log.i(TAG, "Opening " + url);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    static void startUnityApplication(VireInterface vireInterface, AdResult result) {
        vireInterface.preUnityHook();
        // The result goes out as its enum name, so Unity receives a call such as
        // VIRE_AD_Finished(Finished).
        UnityPlayer.UnitySendMessage("VIRE", "VIRE_AD_Finished", result.toString());
        vireInterface.postUnityHook();
    }
}
