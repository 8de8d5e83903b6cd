/*
 * Chooses at runtime between the platform WebView and a Crosswalk view and gives the rest of the
 * app one interface for either. getImplementationForPlatform reads the installed system WebView
 * version and builds NativeWebViewWrapper when its major version is 52 or more, otherwise
 * XWalkWebViewWrapper. Both subclasses read mDelegate inside their callbacks, so setDelegate may
 * be called after construction.
 */
package com.valdanex.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valdanex.webview.versioncheck.UnableToParseUserAgentException;
import com.valdanex.webview.versioncheck.Version;

public abstract class WebViewWrapper {

    /**
     * Package-private so both subclasses can read it; null until setDelegate runs, which they
     * treat as having no delegate.
     */
    WebViewWrapperDelegate mDelegate;

    public static WebViewWrapper getImplementationForPlatform(Activity activity) {

        boolean shouldUseNativeWebView = false;

        // Use the native WebView when its major version is at least 52,
        // otherwise fall back to Crosswalk.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Version systemWebViewVersion = Version.getFromString(WebView.getCurrentWebViewPackage().versionName);
                shouldUseNativeWebView = systemWebViewVersion.getMajor() >= 52;
            }
            else {
                // Below API 26 the named package is looked up through PackageManager; if it is not
                // installed, NameNotFoundException jumps to the catch block.
                Version systemWebViewVersion = Version.getFromString(activity.getPackageManager().getPackageInfo("com.google.android.webview", 0).versionName);
                if (systemWebViewVersion.getMajor() >= 52)
                {
                    shouldUseNativeWebView = true;
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Version nougatVersion = Version.getFromNougatActivity(activity);
                    shouldUseNativeWebView = nougatVersion.getMajor() >= 52;
                }
            }
        } catch (UnableToParseUserAgentException | PackageManager.NameNotFoundException ex) {

            // Any parse or lookup failure leaves shouldUseNativeWebView false, so a major version
            // of 51, or none at all, selects Crosswalk.
            String message = ex.getMessage();
            String tag = "myValdanexMobile";
            Log.e(tag, message);
            Log.e(tag, "Falling back to CrossWalk.");
        }

        if (shouldUseNativeWebView) {
            return new NativeWebViewWrapper(activity);
        }
        else {
            return new XWalkWebViewWrapper(activity);
        }


    }

    public void setDelegate(WebViewWrapperDelegate delegate) {

        mDelegate = delegate;
    }

    public abstract View getView();
    public abstract void addJavascriptInterface(Object object, String name);
    public abstract void load();
    public abstract void onHide();
    public abstract void pauseTimers();
    public abstract void onShow();
    public abstract void resumeTimers();
    public abstract void onDestroy();
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    public abstract void executeJavascript(String javascript, ValueCallback<String> resultCallback);

    public abstract void enableDebugging() throws DebuggingUnavailableException;
}
