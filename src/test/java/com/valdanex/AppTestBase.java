package com.valdanex;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.valdanex.ui.activities.MainActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as its manifest declares it, with the host's web view at a given version, and
 * talks to it as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity startApp(String webViewVersion) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app on a current native WebView with the page's handshake done. */
    protected MainActivity startReadyApp() {
        startApp("120.0.6099.230");
        bridge().notifyScriptInterfaceReady();
        return activity;
    }

    protected View webView() {
        return ((android.view.ViewGroup) activity.findViewById(com.trane.pivot.R.id.webViewContainer)).getChildAt(0);
    }

    protected MainActivity.WebAppInterface bridge() {
        return (MainActivity.WebAppInterface) shadowOf((WebView) webView()).getJavascriptInterface("AndroidAppInterface");
    }

    /** What native code last sent to the page, once the main thread has run what it queued. */
    protected String lastJavascript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) webView()).getLastEvaluatedJavascript();
    }
}
