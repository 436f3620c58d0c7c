/*
 * Runs a single narrated round and prints each step, so the output reads as a trace of who calls
 * whom. Each page call goes to the object the WebView exposes as VIRE: the service for the
 * background page and the activity for the ad page. The calls therefore land where the page's own
 * would. Unity's messages are read from the log after each step that should produce one.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.gartalin.vire_library.VIRE;
import com.gartalin.vire_library.VIRE_Activity;
import com.gartalin.vire_library.VIRE_Service;
import com.gartalin.vire_library.VireHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

// The start: one round from start to stop, with this example as the Unity game, Robolectric as
// Android, and the ad page's part played through the JavaScript interface object of each WebView.
// Run it with: mvn test -Dtest=VireExample
@RunWith(RobolectricTestRunner.class)
public class VireExample {
    /**
     * Index of the next Unity message to print; tellUnity moves it forward so no message is
     * printed twice.
     */
    private int toldUnity = 0;

    @Test
    public void run() throws Exception {
        ServiceController<VIRE_Service> android = VireHost.startService();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Prints the broadcast sent once the service has an ad, beside the Unity callback.
        game.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                say("broadcast received: " + intent.getAction());
            }
        }, new IntentFilter(VIRE.AD_READY_BROADCAST), Context.RECEIVER_NOT_EXPORTED);

        say("game: VIRE.start_VIRE_Service(game, \"example-app\", \"example-advertising-id\", \"1.0\")");
        VIRE.start_VIRE_Service(game, "example-app", "example-advertising-id", "1.0");
        // Runs the posted page load so the service's WebView has a URL to print.
        VireHost.idle();
        WebView servicePage = VireHost.webView(android.get());
        say("service page loaded: " + shadowOf(servicePage).getLastLoadedUrl());
        // The JavaScript interface registered as VIRE is the service itself, so calling it here
        // does what the page's script would.
        VIRE_Service serviceBridge = (VIRE_Service) shadowOf(servicePage).getJavascriptInterface("VIRE");
        say("page: jsReady()");
        serviceBridge.jsReady();

        say("game: VIRE.requestAd(\"{}\")");
        VIRE.requestAd("{}");
        VireHost.idle();
        say("service page evaluated: " + shadowOf(servicePage).getLastEvaluatedJavascript());
        say("page: adAvailable(\"example-ad\")");
        serviceBridge.adAvailable("example-ad");
        // Idling first lets anything posted to the main thread run before the Unity messages are
        // read.
        VireHost.idle();
        tellUnity();

        say("game: VIRE.showAd(game, \"{\\\"vrEnabled\\\": false}\")");
        VIRE.showAd(game, "{\"vrEnabled\": false}");
        Intent started = shadowOf(game).getNextStartedActivity();
        say("started: " + started.getComponent().getClassName());
        // Built from the intent showAd started, so the activity gets the settings and ad data that
        // VIRE put in it.
        VIRE_Activity ad = Robolectric.buildActivity(VIRE_Activity.class, started).setup().get();
        VireHost.idle();
        WebView adPage = VireHost.webView(ad);
        say("ad page loaded: " + shadowOf(adPage).getLastLoadedUrl());
        VIRE_Activity adBridge = (VIRE_Activity) shadowOf(adPage).getJavascriptInterface("VIRE");
        say("page: jsReady()");
        adBridge.jsReady();
        VireHost.idle();
        say("ad page evaluated: " + shadowOf(adPage).getLastEvaluatedJavascript());
        say("page: adFinished()");
        adBridge.adFinished();
        VireHost.idle();
        tellUnity();
        say("ad activity finishing: " + ad.isFinishing() + ", its WebView destroyed: " + shadowOf(adPage).wasDestroyCalled());

        say("engine: UnityPlayerSoftInput(player, false, \"hello\", 1).a()");
        UnityPlayer player = new UnityPlayer();
        new UnityPlayerSoftInput(player, false, "hello", 1).a();
        say("player input string: " + player.inputString + ", soft input closed: " + player.softInputClosed);

        say("game: VIRE.stop_VIRE_Service(game)");
        VIRE.stop_VIRE_Service(game);
        VireHost.idle();
        // Unbinding the controller only after VIRE itself unbound keeps the example in step with
        // what stop actually did.
        if (!shadowOf(game.getApplication()).getUnboundServiceConnections().isEmpty()) {
            android.unbind();
            say("service unbound, its WebView destroyed: " + shadowOf(servicePage).wasDestroyCalled());
        }
    }

    private void tellUnity() {
        List<String> messages = VireHost.unityMessages();
        // Starts at the saved index, so only messages new since the last call are printed.
        for (; toldUnity < messages.size(); toldUnity++) {
            say("Unity told: " + messages.get(toldUnity));
        }
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
