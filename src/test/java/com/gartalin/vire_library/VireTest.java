/*
 * Drives VIRE's public calls as a game would, and answers as the ad page would by calling the
 * bridge methods of VIRE_Service and VIRE_Activity directly. Each test gets a fresh, bound service
 * and a plain Activity as the game. Page loads and evaluated JavaScript are posted to the main
 * thread, so the helpers idle the looper before reading the WebView's shadow or the Unity log. An
 * ad's end is checked by what Unity was told last, whether the activity is finishing and whether
 * its WebView was destroyed.
 */
package com.gartalin.vire_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VireTest {
    /**
     * Controls the one VIRE_Service that VIRE binds to in this test.
     */
    private ServiceController<VIRE_Service> android;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        android = VireHost.startService();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // cancels the service page's load timer
        android.unbind();
    }

    private VIRE_Service start() {
        VIRE.start_VIRE_Service(game, "app-1", "advertising-1", "2.0");
        // Runs the posted loadUrl so the service's WebView has its page before the test reads it.
        VireHost.idle();
        return android.get();
    }

    private static String evaluated(WebView webview) {
        VireHost.idle();
        return shadowOf(webview).getLastEvaluatedJavascript();
    }

    private static String lastToldUnity() {
        VireHost.idle();
        List<String> messages = VireHost.unityMessages();
        // Null when Unity has been told nothing yet.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    // The intent that VIRE.showAd gives once the service page offered adData
    private Intent adIntent(String adData) {
        VIRE_Service service = start();
        service.jsReady();
        VIRE.requestAd("{}");
        VireHost.idle();
        service.adAvailable(adData);
        // showAd starts the activity only with an ad available, so adAvailable must come first;
        // the started intent is then taken from the game.
        VIRE.showAd(game);
        return shadowOf(game).getNextStartedActivity();
    }

    private static ActivityController<VIRE_Activity> adActivity(Intent intent) {
        // setup takes the activity through create, start and resume; idling then runs its posted
        // page load.
        ActivityController<VIRE_Activity> controller = Robolectric.buildActivity(VIRE_Activity.class, intent).setup();
        VireHost.idle();
        return controller;
    }

    private static void assertEnded(VIRE_Activity activity, WebView webview, AdResult result) {
        assertEquals("VIRE.VIRE_AD_Finished(" + result + ")", lastToldUnity());
        assertTrue(activity.isFinishing());
        // A null WebView skips this check, for activities that end without one or whose WebView
        // the test did not read.
        assertTrue(webview == null || shadowOf(webview).wasDestroyCalled());
    }

    @Test
    public void startLoadsTheAdPageInBackgroundWithTheSettings() throws Exception {
        Uri page = Uri.parse(shadowOf(VireHost.webView(start())).getLastLoadedUrl());

        assertTrue(page.toString().startsWith(new VireSettings().adUrl));
        assertEquals("app-1", page.getQueryParameter("app_id"));
        assertEquals("2.0", page.getQueryParameter("app_version"));
        assertEquals("advertising-1", page.getQueryParameter("advertisingId"));
        assertEquals(game.getPackageName(), page.getQueryParameter("bundleId"));
        assertEquals(String.valueOf(VIRE.API_VERSION), page.getQueryParameter("api_version"));
        // The service page loads in Background mode and without ad settings, so vrEnabled is
        // absent.
        assertEquals("Background", page.getQueryParameter("mode"));
        assertNull(page.getQueryParameter("vrEnabled"));
    }

    @Test
    public void requestAdAnsweredByThePageReachesTheGame() throws Exception {
        VIRE_Service service = start();
        service.jsReady();
        VIRE.requestAd("{}");
        // The one-argument requestAd sends 1000 to the page's startAdRequest.
        assertEquals("vire.ad.room.android.startAdRequest(1000)", evaluated(VireHost.webView(service)));

        service.adAvailable("ad-1");
        assertEquals(AdState.Available, service.adAvailability.state);
        assertEquals("VIRE.VIRE_AD_Callback(HasAd)", lastToldUnity());
        List<Intent> broadcasts = shadowOf(game.getApplication()).getBroadcastIntents();
        // An available ad is both told to Unity as HasAd and broadcast as AD_READY_BROADCAST; the
        // last broadcast is the one checked.
        assertEquals(VIRE.AD_READY_BROADCAST, broadcasts.get(broadcasts.size() - 1).getAction());

        VIRE.requestAd("{}");
        // A second request answered with no ad turns the state back to Unavailable and ends it for
        // Unity with NoAd.
        service.noAdAvailable();
        assertEquals(AdState.Unavailable, service.adAvailability.state);
        assertEquals("VIRE.VIRE_AD_Finished(NoAd)", lastToldUnity());
    }

    @Test
    public void requestAdIsKeptUntilThePageIsReadyAndASecondOneIsDropped() throws Exception {
        VIRE.start_VIRE_Service(game, "app-1", "advertising-1", "2.0");
        VIRE.requestAd("{}");
        // The request comes before jsReady, so even after idling the loaded page has evaluated
        // nothing.
        VireHost.idle();
        WebView webview = VireHost.webView(android.get());
        assertNull(evaluated(webview));

        android.get().jsReady();
        // jsReady sends the kept request.
        assertEquals("vire.ad.room.android.startAdRequest(1000)", evaluated(webview));
        VIRE.requestAd(5000, "{}");
        // Had the 5000 request been sent, it would be the last evaluated script; 1000 staying
        // there shows it was dropped while the first was pending.
        assertEquals("vire.ad.room.android.startAdRequest(1000)", evaluated(webview));
    }

    @Test
    public void aFailedServicePageMakesTheAdUnavailableAndIsLoadedAgain() throws Exception {
        VIRE_Service service = start();
        service.jsReady();
        VIRE.requestAd("{}");
        VireHost.idle();
        service.adAvailable("ad-1");
        WebView webview = VireHost.webView(service);
        String page = shadowOf(webview).getLastLoadedUrl();
        // Marks the WebView so that the later reload of the real page shows as a change of the
        // last loaded URL.
        webview.loadUrl("about:blank");

        long failedAt = System.currentTimeMillis();
        shadowOf(webview).getWebViewClient().onReceivedError(webview, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", page);
        assertEquals(AdState.Unavailable, service.adAvailability.state);
        // The reload is not immediate, so the loop sleeps up to 50 × 100 ms = 5 s of real time,
        // idling each round to run what gets posted to the main thread.
        for (int i = 0; i < 50 && "about:blank".equals(shadowOf(webview).getLastLoadedUrl()); i++) {
            Thread.sleep(100);
            VireHost.idle();
        }
        assertEquals(page, shadowOf(webview).getLastLoadedUrl());
        // The reload must wait at least 2000 ms after the failure.
        assertTrue(System.currentTimeMillis() - failedAt >= 2000);
        service.jsReady();
    }

    @Test
    public void showAdStartsTheAdActivityOnlyWithAnAdAvailable() throws Exception {
        VIRE_Service service = start();
        service.jsReady();
        VIRE.showAd(game);
        assertNull(shadowOf(game).getNextStartedActivity());

        VIRE.requestAd("{\"vrEnabled\": false}");
        VireHost.idle();
        service.adAvailable("ad-1");
        VIRE.showAd(game, "{}");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull(intent.getParcelableExtra(VIRE_Activity.VIRE_SETTINGS));
        // The ad settings come from showAd's JSON, not requestAd's: requestAd asked for vrEnabled
        // false, showAd passed {}, and the extra reads true.
        assertTrue(((AdSettings) intent.getParcelableExtra(VIRE_Activity.VIRE_AD_SETTINGS)).vrEnabled);

        VIRE_Activity activity = adActivity(intent).get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        WebView webview = VireHost.webView(activity);
        Uri page = Uri.parse(shadowOf(webview).getLastLoadedUrl());
        // The activity's own page loads in Foreground mode and, unlike the service page, carries
        // vrEnabled.
        assertEquals("Foreground", page.getQueryParameter("mode"));
        assertEquals("true", page.getQueryParameter("vrEnabled"));

        activity.jsReady();
        // The ad data reaches the page Base64-encoded without line breaks, quoted inside the
        // showWorkerAd call.
        String adData = Base64.encodeToString("ad-1".getBytes(), Base64.NO_WRAP);
        assertEquals("vire.ad.room.android.showWorkerAd('" + adData + "');", evaluated(webview));
    }

    @Test
    public void thePageAnswersEndTheAdWithTheirResult() {
        Intent intent = adIntent("ad-1");
        AdResult[] results = {AdResult.Finished, AdResult.Skipped, AdResult.NoAd};
        for (AdResult result : results) {
            // Each round builds a new activity from the same intent, so one result's end cannot
            // affect the next.
            VIRE_Activity activity = adActivity(intent).get();
            WebView webview = VireHost.webView(activity);
            if (result == AdResult.Finished) {
                activity.adFinished();
            } else if (result == AdResult.Skipped) {
                activity.skipAd();
            } else {
                activity.noAdAvailable();
            }
            assertEnded(activity, webview, result);
        }
    }

    @Test
    public void theBackButtonAndAFailedOrSilentPageEndTheAd() throws Exception {
        Intent intent = adIntent("ad-1");
        VIRE_Activity back = adActivity(intent).get();
        WebView webview = VireHost.webView(back);
        // The back button ends the ad as Skipped.
        back.onBackPressed();
        assertEnded(back, webview, AdResult.Skipped);

        VIRE_Activity failed = adActivity(intent).get();
        webview = VireHost.webView(failed);
        String page = shadowOf(webview).getLastLoadedUrl();
        // A load error on the ad page ends it as Failed.
        shadowOf(webview).getWebViewClient().onReceivedError(webview, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", page);
        assertEnded(failed, webview, AdResult.Failed);

        ((VireSettings) intent.getParcelableExtra(VIRE_Activity.VIRE_SETTINGS)).pageLoadTimeoutMillis = 100;
        VIRE_Activity silent = adActivity(intent).get();
        webview = VireHost.webView(silent);
        // The timeout runs in real time, so the loop polls for up to 5 s until the activity
        // finishes.
        for (int i = 0; i < 50 && !silent.isFinishing(); i++) {
            Thread.sleep(100);
        }
        assertEnded(silent, webview, AdResult.Failed);
    }

    @Test
    public void anIntentWithoutSettingsEndsTheAdAsFailed() {
        Intent noVireSettings = new Intent(game, VIRE_Activity.class)
            .putExtra(VIRE_Activity.VIRE_AD_SETTINGS, new AdSettings("{\"adData\": \"ad-1\"}"));
        // Either missing extra ends the ad as Failed.
        assertEnded(adActivity(noVireSettings).get(), null, AdResult.Failed);

        Intent noAdSettings = new Intent(game, VIRE_Activity.class)
            .putExtra(VIRE_Activity.VIRE_SETTINGS, new VireSettings());
        assertEnded(adActivity(noAdSettings).get(), null, AdResult.Failed);
    }

    @Test
    public void comingBackFromTheAdvertiserFinishesAndWithoutAVisitFails() {
        Intent intent = adIntent("ad-1");
        ActivityController<VIRE_Activity> visited = adActivity(intent);
        visited.get().startBrowser("https://advertiser.example/");
        Intent browser = shadowOf(visited.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://advertiser.example/"), browser.getData());
        // Leaving for the browser and coming back through stop and restart ends the ad as
        // Finished.
        visited.pause().stop().restart().resume();
        assertEnded(visited.get(), null, AdResult.Finished);

        ActivityController<VIRE_Activity> notVisited = adActivity(intent);
        notVisited.get().startUnityOnBackButton();
        // A pause and resume with no browser visit ends it as Failed instead.
        notVisited.pause().resume();
        assertEnded(notVisited.get(), null, AdResult.Failed);
    }

    @Test
    public void sendNotificationPostsWithTheAssetIconWhenTheIconUrlFails() throws Exception {
        VIRE_Activity activity = adActivity(adIntent("ad-1")).get();
        activity.jsReady();
        // The icon URL names a file that does not exist, yet a notification must still be posted
        // with a small icon.
        activity.sendNotification("https://advertiser.example/", "file:///missing/icon.png", "Title", "Text");

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting is not immediate, so the loop polls for up to 5 s.
        for (int i = 0; i < 50 && shadowOf(manager).size() == 0; i++) {
            Thread.sleep(100);
        }
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getSmallIcon());
        // Tapping the notification opens the link passed to sendNotification.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("https://advertiser.example/"), tapped.getData());
    }

    @Test
    public void stopUnbindsOnlyARunningService() throws Exception {
        WebView webview = VireHost.webView(start());
        VIRE.stop_VIRE_Service(game);
        VireHost.idle();
        // The first stop finds the service running and unbinds it once.
        assertEquals(1, shadowOf(game.getApplication()).getUnboundServiceConnections().size());
        // Unbinding the service destroys its WebView.
        android.unbind();
        assertTrue(shadowOf(webview).wasDestroyCalled());

        ActivityManager manager = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        VIRE.stop_VIRE_Service(game);
        // With no running service listed, the second stop unbinds nothing and the count stays at
        // 1.
        assertEquals(1, shadowOf(game.getApplication()).getUnboundServiceConnections().size());
    }
}
