/*
 * Full-screen activity that shows one fetched ad in a WebView and then hands control back to Unity
 * with an AdResult. onCreate reads VireSettings and AdSettings from the intent extras, ends with
 * Failed if either is missing, and loads the ad page in foreground mode with a load timer. When
 * the page calls jsReady, the timer is cancelled and the ad payload is passed to the page in
 * Base64. The page reports the outcome through the JavascriptInterface methods, and each one
 * passes a result to VireSupport.startUnityApplication. preUnityHook tears down the WebView and
 * the timer, and postUnityHook finishes the activity.
 */
package com.gartalin.vire_library;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Timer;

public class VIRE_Activity extends Activity implements VireInterface {
    private final static String TAG = "VIRE_Activity";
    public static final String VIRE_AD_SETTINGS = "com.gartalin.VIRE_AD_SETTINGS";
    public static final String VIRE_SETTINGS = "com.gartalin.VIRE_SETTINGS";

    /**
     * Set when the page opens a link in the browser. It decides whether coming back to this
     * activity counts as Finished or Failed.
     */
    boolean mVisitWebsite;
    /**
     * Set in onStop. Together with startUnityOnResume, it makes the next onResume return to Unity.
     */
    private boolean appWasStopped = false;
    /**
     * Set from the page through startUnityOnBackButton.
     */
    private boolean startUnityOnResume = false;
    /**
     * Returned by VireSupport.loadUrl. It is cancelled when the page reports jsReady or in
     * preUnityHook.
     */
    private Timer pageLoadTimer = null;
    private WebView webview = null;
    private AdSettings adSettings = null;

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void pageLoadFailed(String url) {
        // Any load failure in the foreground ends the ad with Failed.
        VireSupport.startUnityApplication(this, AdResult.Failed);
    }

    @Override
    @JavascriptInterface
    public void jsReady() {
        // Stops the load timer started in onCreate, now that the page has answered.
        if (pageLoadTimer != null) {
            pageLoadTimer.cancel();
        }
        pageLoadTimer = null;

        // Here a missing payload returns NoAd, whereas the same cases in onCreate return Failed.
        if (adSettings == null || adSettings.adData == null) {
            Log.w(TAG, "Got no AdSettings or no adData, returning to Unity");
            VireSupport.startUnityApplication(this, AdResult.NoAd);
            return;
        }

        // Base64 with NO_WRAP keeps the payload on one line and free of quote characters, so it
        // fits inside the single-quoted JavaScript string. getBytes uses the platform default
        // charset.
        String fncall =
            "vire.ad.room.android.showWorkerAd('" +
            Base64.encodeToString(adSettings.adData.getBytes(), Base64.NO_WRAP) +
            "');";

        VireSupport.executeJavascript(webview, fncall);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Example: the page opened the browser, the activity stopped and then resumed, so the
        // result is Finished. A stop without a browser visit, such as switching apps, gives
        // Failed.
        if (startUnityOnResume || appWasStopped) {
            if (mVisitWebsite) {
                VireSupport.startUnityApplication(this, AdResult.Finished);
            } else {
                VireSupport.startUnityApplication(this, AdResult.Failed);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        this.appWasStopped = true;
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "OnDestroy");

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "VIRE_Activity starts");

        mVisitWebsite = false;

        // VIRE.showAd puts both of these extras.
        VireSettings vireSettings = getIntent().getParcelableExtra(VIRE_SETTINGS);
        adSettings = getIntent().getParcelableExtra(VIRE_AD_SETTINGS);

        // Each abort returns before the WebView is created, so webview stays null.
        if (vireSettings == null) {
            Log.e(TAG, "Didn't get VireSettings from caller. Aborting");
            VireSupport.startUnityApplication(this, AdResult.Failed);
            return;
        }

        if (adSettings == null) {
            Log.e(TAG, "Didn't get AdSettings from caller. Aborting");
            VireSupport.startUnityApplication(this, AdResult.Failed);
            return;
        }

        if (adSettings.adData == null) {
            Log.e(TAG, "Didn't get adSettings.adData from caller. Aborting");
            VireSupport.startUnityApplication(this, AdResult.Failed);
            return;
        }

        Log.i(TAG, "Got VireSettings: " + vireSettings.toString());
        Log.i(TAG, "Got AdSettings: " + adSettings.toString());

        webview = VireSupport.makeWebView(this);

        // Hide the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // setContentView comes after requestWindowFeature because window features can't be
        // requested once the content is set.
        setContentView(webview);

        // The timer is kept so that jsReady and preUnityHook can cancel it.
        pageLoadTimer = VireSupport.loadUrl(this, webview, vireSettings, adSettings, AppMode.Foreground);
    }

    @JavascriptInterface
    public void startBrowser(String url) {
        // Marks the visit before leaving, so onResume reports Finished when the user comes back.
        mVisitWebsite = true;
        VireSupport.startBrowser(this, url);
    }

    @JavascriptInterface
    public void sendNotification(String url, final String icon, final String title, final String text)
    {
        Log.i(TAG, "sendNotification + url " + url + " icon " + icon + " title " +  title + " text " + text);

        // The icon is fetched over the network, which Android forbids on the main thread, so the
        // whole notification is built on a new thread.
        new Thread(new Runnable()
        {
            public void run()
            {
                Bitmap ad_bitmap = getAdBitmap(icon);
                // If no bitmap comes from either the URL or the bundled asset, no notification is
                // posted.
                if (ad_bitmap != null){
                    Icon ad_icon = Icon.createWithBitmap(ad_bitmap);

                    NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Using the current time as the request code keeps each PendingIntent
                    // distinct, so earlier notifications keep their own URLs.
                    PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, 0);

                    Notification notification = new Notification.Builder(getApplicationContext())
                            .setContentTitle(title)
                            .setContentText(text)
                            .setSmallIcon(ad_icon)
                            .setLargeIcon(ad_icon)
                            .setContentIntent(pIntent).build();

                    // Dismisses the notification when it is tapped.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    // The ID is the current epoch seconds modulo Integer.MAX_VALUE. Notifications
                    // posted in different seconds don't replace each other, but two posted in the
                    // same second share an ID and the later one replaces the earlier.
                    int notification_ID = (int) ((new Date().getTime()/1000L) % Integer.MAX_VALUE);

                    nManager.notify(notification_ID, notification);
                }
            }
        }).start();
    }

    /**
     * Tries the icon URL first and falls back to the bundled asset VIRE/ic_vire_notification.png,
     * returning null if both fail. It does blocking I/O, so it must be called off the main thread.
     */
    private Bitmap getAdBitmap (final String icon) {
        Log.i(TAG, "Loading icon as ad bitmap: " + icon);
        Bitmap adBitmap = null;
        InputStream inputStream = null;

        try {
            // Try to load icon as bitmap from server
            URL url = new URL(icon);
            inputStream = url.openConnection().getInputStream();

            if (inputStream != null) {
                Log.i(TAG, "Load ad icon from server.");
                adBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                return adBitmap;
            }

        } catch (IOException e) {
            // MalformedURLException is an IOException, so an icon string that isn't a URL also
            // falls through to the asset.
            Log.i(TAG, "Icon from server storage error - " + e);
        }

        if (adBitmap == null){
        // If server loading fails load local default picture
            try {
                inputStream = getApplicationContext().getAssets().open("VIRE/ic_vire_notification.png");
                if (inputStream != null) {
                    adBitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.i(TAG, "Icon from local storage error - " + e);
            }
        }

        return adBitmap;
    }

    @JavascriptInterface
    public void noAdAvailable() {
        Log.i(TAG, "No ad available, starting Unity");
        VireSupport.startUnityApplication(this, AdResult.NoAd);
    }

    @JavascriptInterface
    public void adFinished() {
        Log.i(TAG, "adFinished ");
        VireSupport.startUnityApplication(this, AdResult.Finished);
    }

    @JavascriptInterface
    public void skipAd() {
        Log.i(TAG, "skipAd");
        VireSupport.startUnityApplication(this, AdResult.Skipped);
    }

    @JavascriptInterface
    public void startUnityOnBackButton() {
        Log.i(TAG, "startUnityOnBackButton");
        // Only sets a flag. The switch to Unity happens in the next onResume.
        startUnityOnResume = true;
    }

    @Override
    public void preUnityHook() {
        // Posts to the main looper because the WebView must be used on the UI thread, and
        // JavascriptInterface calls arrive on a different thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(pageLoadTimer != null) {
                    pageLoadTimer.cancel();
                }
                pageLoadTimer = null;

                if (webview != null) {
                    webview.destroy();
                }
                webview = null;
            }
        });
    }

    @Override
    public void postUnityHook() {
        // Ends this activity once control has gone back to Unity.
        finish();
    }

    @Override
    public void onBackPressed (){
        // The back key finishes the activity through super and tears down the WebView. It then
        // reports Skipped to Unity directly instead of going through VireSupport.
        super.onBackPressed();
        preUnityHook();
        UnityPlayer.UnitySendMessage("VIRE", "VIRE_AD_Finished", AdResult.Skipped.toString());
    }
}
