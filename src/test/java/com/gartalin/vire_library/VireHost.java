/*
 * Each test calls startService first. It clears VIRE's static state, then makes a bound, running
 * VIRE_Service for VIRE to find. The webView methods read the page each side loaded, idle runs
 * what was posted to the main thread, and unityMessages reads back what reached Unity through the
 * log.
 */
package com.gartalin.vire_library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Plays Android's part for the example and the tests: VIRE_Service built by Robolectric, its binder
// handed out for bindService and the service listed as running; and lets the ad page's part read
// the WebViews that VIRE_Service and VIRE_Activity hold.
public final class VireHost {
    public static ServiceController<VIRE_Service> startService() throws Exception {
        // These statics outlive a test, so they are cleared by reflection to keep one test's
        // service and settings from reaching the next.
        for (String name : new String[] {"service", "settings"}) {
            Field field = VIRE.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        VIRE.mTryTriggerAd = false;

        Context app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, VIRE_Service.class);
        ServiceController<VIRE_Service> controller = Robolectric.buildService(VIRE_Service.class).create();
        // bindService for this component then gets this very instance's binder, so VIRE talks to
        // the service the test holds.
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(name, controller.get().onBind(new Intent()));
        // Listed as running because stop_VIRE_Service unbinds only a service it finds running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
            .setServices(Collections.singletonList(running));
        return controller;
    }

    public static WebView webView(VIRE_Service service) throws Exception {
        Field field = VIRE_Service.class.getDeclaredField("webview");
        field.setAccessible(true);
        return (WebView) field.get(service);
    }

    public static WebView webView(Activity activity) {
        // Takes the first child of the content view, so this holds only while VIRE_Activity sets
        // its WebView as the content.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What the Unity stand-in was told, oldest first
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // UnityPlayer writes each message under this tag as gameObject.method(message), so the log
        // doubles as the record of calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
