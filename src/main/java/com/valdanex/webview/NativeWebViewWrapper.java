/*
 * Hosts the web app in the platform's built-in WebView, set up for local asset pages, and passes
 * navigation decisions and JavaScript alert, confirm and prompt dialogs to the mDelegate inherited
 * from WebViewWrapper. The constructor builds and configures the view once; the other methods
 * forward lifecycle, script and debugging calls to it. Each dialog stays open until the
 * PendingResult it creates has finishWithResult called, either by the delegate or at once with a
 * default answer when no delegate is set.
 */
package com.valdanex.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdanex.util.PendingResult;

class NativeWebViewWrapper extends WebViewWrapper {

    /**
     * Created once in the constructor and returned by getView so the host can place it in its
     * layout.
     */
    private WebView mView;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    NativeWebViewWrapper(Activity activity)
    {
        this.mView = new WebView(activity);


        WebSettings webSettings = mView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // Fixed at 100 percent so the system font-size setting does not scale page text.
        webSettings.setTextZoom(100);


        // API 24 and later call the WebResourceRequest overload of shouldOverrideUrlLoading and
        // older versions the String one, so a client overriding the matching variant is installed
        // for each.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.mView.setWebViewClient(new WebViewClient() {
                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    // mDelegate is read on every navigation, so a delegate set later through
                    // setDelegate still applies; without one the default WebViewClient behavior
                    // decides.
                    if (mDelegate != null) {
                        return mDelegate.shouldOverrideUrlLoading(url);
                    }
                    else {
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                }
            });
        }
        else {
            this.mView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (mDelegate != null) {
                        return mDelegate.shouldOverrideUrlLoading(url);
                    }
                    else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
            });
        }

        this.mView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult jsResult) {
                PendingResult<Boolean> result = new PendingResult<Boolean>() {
                    @Override
                    public void finishWithResult(Boolean value) {
                        if (value) {
                            jsResult.confirm();
                        }
                        else {
                            jsResult.cancel();
                        }
                    }
                };

                if (mDelegate != null) {
                    mDelegate.onJsAlert(message, result);
                } else {
                    // Without a delegate the alert is dismissed at once as acknowledged.
                    result.finishWithResult(true);
                }

                // Returning true means the app handles the dialog itself, so no system dialog
                // appears and the script waits until jsResult is confirmed or cancelled.
                return true;
            }


            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult jsResult) {
                PendingResult<Boolean> result = new PendingResult<Boolean>() {
                    @Override
                    public void finishWithResult(Boolean value) {
                        if (value) {
                            jsResult.confirm();
                        }
                        else {
                            jsResult.cancel();
                        }
                    }
                };
                if (mDelegate != null) {
                    mDelegate.onJsConfirm(message, result);
                } else {
                    // Without a delegate a confirm is answered as declined, unlike the alert
                    // above.
                    result.finishWithResult(false);
                }

                return true;
            }


            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult jsResult) {
                PendingResult<String> result = new PendingResult<String>() {
                    @Override
                    public void finishWithResult(String value) {
                        jsResult.confirm(value);
                    }
                };

                if (mDelegate != null) {
                    mDelegate.onJsPrompt(message, result);
                } else {
                    // Without a delegate the prompt is answered at once with an empty string, not
                    // its defaultValue.
                    jsResult.confirm("");
                }

                return true;
            }
        });
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        mView.addJavascriptInterface(object, name);
    }

    @Override
    public void load() {
        mView.loadUrl("file:///android_asset/www/index.html?platform=android");
    }

    public void onHide() {
        // Not needed in the native WebView implementation
    }

    /**
     * WebView.pauseTimers pauses timers for all WebViews in the process, not only mView.
     */
    public void pauseTimers() {
        mView.pauseTimers();
    }

    public void onShow() {
        // Not needed in the native WebView implementation
    }

    public void resumeTimers() {
        mView.resumeTimers();
    }

    public void onDestroy() {
        mView.destroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Not needed in the native WebView implementation
    }

    public void executeJavascript(String javascript, ValueCallback<String> resultCallback) {
        // evaluateJavascript exists from API 19; older versions run the script by loading a
        // javascript: URL, which returns no value, so resultCallback is not called on that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mView.evaluateJavascript(javascript, resultCallback);
        } else {
            mView.loadUrl("javascript:" + javascript);
        }
    }


    public void enableDebugging() throws DebuggingUnavailableException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        else {
            // Checked, so callers must handle it; from API 19 the call instead turns on debugging
            // for every WebView in the app.
            throw new DebuggingUnavailableException(
                    "Remote debugging is not available in the native WebView on Android versions lower than 4.4");
        }

    }


}
