/*
 * Callbacks shared by the activity and the service, so the same page-loading code can drive either
 * host.
 */
package com.gartalin.vire_library;

import android.content.Context;
import android.webkit.JavascriptInterface;

public interface VireInterface {
    Context getContext();
    void preUnityHook();
    void postUnityHook();

    @JavascriptInterface
    void jsReady();

    void pageLoadFailed(String url);
}
