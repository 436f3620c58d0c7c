/*
 * Static entry point that binds the background ad service, forwards ad requests to it and launches
 * the full-screen ad activity. start_VIRE_Service stores the settings and binds. When the
 * connection delivers the service, it is initialized with those settings and any request made too
 * early is replayed. requestAd calls that arrive before the settings or the service exist are
 * stored in the mTryTrigger fields instead of being dropped. showAd launches the activity only
 * when the service reports an available ad, handing over the service's ad settings and the stored
 * settings as extras. adReady and noAdReady pass the service's results on to Unity.
 */
package com.gartalin.vire_library;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class VIRE {
    private static final String TAG = "VIRE";
    static long API_VERSION = 2;

    // Broadcastaction names
    public static final String AD_READY_BROADCAST = "vire.ad.ready";

    private static VIRE_Service service = null;
    /**
     * Set by start_VIRE_Service before binding. onServiceConnected passes it to the service, and
     * requestAd reads its default timeout from it.
     */
    private static VireSettings settings = null;

    /**
     * A pending request recorded while the settings or the service are missing, and replayed in
     * onServiceConnected. A stored timeout of 0 means settings.adTimeoutMillis is used instead.
     */
    static boolean mTryTriggerAd = false;
    static String mTryTriggerAdSettings = "";
    static long mTryTriggerAdTimeoutMillis = 0;

    public static void start_VIRE_Service(Activity activity, String vire_app_id, String advertising_id, String app_version) {
        VireSettings s = new VireSettings();
        s.app_id = vire_app_id;
        s.app_version = app_version;
        s.advertisingId = advertising_id;
        s.bundleId = activity.getPackageName();

        start_VIRE_Service(activity, s);
    }

    public static void start_VIRE_Service(Activity activity, VireSettings s) {
        settings = s;

        Intent serviceIntent = new Intent(activity.getBaseContext(), VIRE_Service.class);
        // BIND_AUTO_CREATE creates the service if needed. The rest of the setup happens
        // asynchronously in serviceConnection.onServiceConnected.
        activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void stop_VIRE_Service(Activity activity) {
        if (VIREServiceRunning(activity, VIRE_Service.class)) {
            Log.i(TAG, "Unbind VIRE Service");
            activity.unbindService(serviceConnection);
            // Clearing the reference makes later requestAd calls queue and later showAd calls
            // return early.
            service = null;
        } else {
            Log.i(TAG, "VIRE Service is not running");
        }
    }

    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected " + name);
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Log.i(TAG, "onServiceConnected " + name);
            // The cast holds because onBind returns a VIRE_Binder and the client receives that
            // object directly in the same process.
            VIRE_Service.VIRE_Binder binder = (VIRE_Service.VIRE_Binder) iBinder;
            VIRE_Service s = binder.getService();
            // The service is initialized before it is published in the static field. It then holds
            // back any request itself until its page reports jsReady.
            s.initialize(settings);
            service = s;
            if (mTryTriggerAd) {
                Log.i(TAG, "Start Ad immediately after service is initialized.");
                // Example: a requestAd(json) made before the settings existed stored a timeout of
                // 0, so the replay uses settings.adTimeoutMillis, which is 1000 ms by default.
                requestAd(mTryTriggerAdTimeoutMillis > 0 ? mTryTriggerAdTimeoutMillis : settings.adTimeoutMillis, mTryTriggerAdSettings);
                mTryTriggerAd = false;
            }
        }
    };

    /**
     * Uses the configured ad timeout. With no settings yet, the request is queued with timeout 0
     * so that the default is chosen on connect.
     */
    public static void requestAd(String adSettingsJson) {
        if (settings == null) {
            mTryTriggerAd = true;
            mTryTriggerAdSettings = adSettingsJson;
            mTryTriggerAdTimeoutMillis = 0;
            Log.e(TAG, "Tried to request an ad without assigning `settings` first");
            return;
        }
        requestAd(settings.adTimeoutMillis, adSettingsJson);
    }

    /**
     * Parses the JSON into a new AdSettings on each call. Without a bound service, the request is
     * stored for replay instead.
     */
    public static void requestAd(long timeoutMillis, String adSettingsJson) {
        if (service == null) {
            Log.e(TAG, "Tried to request an ad while service isn't running");
            mTryTriggerAd =true;
            mTryTriggerAdSettings = adSettingsJson;
            mTryTriggerAdTimeoutMillis = timeoutMillis;
            return;
        }

        AdSettings ad = new AdSettings(adSettingsJson);
        Log.i(TAG, "requestAd, timeout: " + timeoutMillis + " adSettings: " + ad);
        service.requestAd(timeoutMillis, ad);
    }

    /**
     * Shows the ad the service has already fetched, using the service's AdSettings unchanged.
     */
    public static void showAd(final Activity caller) {
        Log.i(TAG, "Triggering ad");

        if (service == null) {
            Log.e(TAG, "Tried to trigger an ad while service isn't running");
            return;
        }

        if (service.adAvailability.state != AdState.Available) {
            Log.w(TAG, "No ad available, skipping");
            return;
        }

        Intent intent = new Intent(caller, VIRE_Activity.class);
        intent.putExtra(VIRE_Activity.VIRE_AD_SETTINGS, service.adSettings);
        intent.putExtra(VIRE_Activity.VIRE_SETTINGS, VIRE.settings);
        caller.startActivity(intent);
    }

    /**
     * Like showAd(caller), but first overrides only vrEnabled from the given JSON; adData stays
     * the value the service received. The override is written into the service's own AdSettings
     * object, so it also applies to later shows.
     */
    public static void showAd(final Activity caller, String adSettingsJson) {
        Log.i(TAG, "Triggering ad");

        if (service == null) {
            Log.e(TAG, "Tried to trigger an ad while service isn't running");
            return;
        }

        if (service.adAvailability.state != AdState.Available) {
            Log.w(TAG, "No ad available, skipping");
            return;
        }

        AdSettings ad = new AdSettings(adSettingsJson);
        service.adSettings.vrEnabled = ad.vrEnabled;
        Intent intent = new Intent(caller, VIRE_Activity.class);
        intent.putExtra(VIRE_Activity.VIRE_AD_SETTINGS, service.adSettings);
        intent.putExtra(VIRE_Activity.VIRE_SETTINGS, VIRE.settings);
        caller.startActivity(intent);
    }

    private static boolean VIREServiceRunning(Activity activity, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service by class name and returns true as soon as one matches.
        for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningService.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    // Unity Info Callbacks

    static void adReady() {
        // Called by the service when an ad arrives. It notifies the Unity object named by TAG and
        // sends AD_READY_BROADCAST through the service's context.
        Log.e(TAG, "ready");
        // Call Unity Method
        UnityPlayer.UnitySendMessage(TAG, "VIRE_AD_Callback", AdResult.HasAd.toString());
        // Call Unity Receiver via Broadcast
        Intent intent = new Intent();
        intent.setAction(AD_READY_BROADCAST);
        service.getContext().sendBroadcast(intent);
    }

    static void noAdReady() {
        // Only the Unity message is sent here, and to VIRE_AD_Finished rather than the
        // VIRE_AD_Callback method that adReady uses.
        Log.e(TAG, "noadready");
        // Call Unity Method
        UnityPlayer.UnitySendMessage(TAG, "VIRE_AD_Finished", AdResult.NoAd.toString());
        // Send out no Broadcasts for NoAd case
    }

}
