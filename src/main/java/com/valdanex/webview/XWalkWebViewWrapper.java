/*
 * Hosts the web app in a Crosswalk XWalkView and maps its callbacks onto the same delegate calls
 * that NativeWebViewWrapper makes, so the delegate sees one set of events whichever view was
 * chosen. Navigation comes through an XWalkResourceClient, and all three JavaScript dialog kinds
 * arrive through a single onJavascriptModalDialog that switches on the message type. Unlike the
 * native wrapper, onHide, onShow and onActivityResult are forwarded to the view as well.
 */
package com.valdanex.webview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;

import com.valdanex.util.PendingResult;

import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

class XWalkWebViewWrapper extends WebViewWrapper {

    private XWalkView mView;

    XWalkWebViewWrapper(Activity activity)
    {
        this.mView = new XWalkView(activity);
        this.mView.setResourceClient(new XWalkResourceClient(this.mView) {
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                // mDelegate is read on every navigation, so a delegate set after construction
                // still applies.
                if (mDelegate != null) {
                    return mDelegate.shouldOverrideUrlLoading(url);
                }
                else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });

        this.mView.setUIClient(new XWalkUIClient(this.mView) {
            @Override
            public boolean onJavascriptModalDialog(XWalkView xWalkView, final XWalkUIClient.JavascriptMessageType javascriptMessageType, String url, String message, String defaultValue, final XWalkJavascriptResult jsResult) {

                // Both results are built for every dialog, but the switch hands out only the one
                // that fits its type; both settle the same jsResult.
                PendingResult<Boolean> boolResult = new PendingResult<Boolean>() {
                    @Override
                    public void finishWithResult(Boolean result) {
                        if (result) {
                            jsResult.confirm();
                        } else {
                            jsResult.cancel();
                        }
                    }
                };

                PendingResult<String> stringResult = new PendingResult<String>() {
                    @Override
                    public void finishWithResult(String result) {
                        jsResult.confirmWithResult(result);
                    }
                };

                switch (javascriptMessageType) {

                    case JAVASCRIPT_ALERT:

                        if (mDelegate != null) {
                            mDelegate.onJsAlert(message, boolResult);
                        } else {
                            // The defaults match the native wrapper: alerts are acknowledged,
                            // confirms declined and prompts answered with an empty string.
                            boolResult.finishWithResult(true);
                        }
                        // Returning true marks the dialog as handled here, with jsResult settled
                        // later through the PendingResult.
                        return true;
                    case JAVASCRIPT_CONFIRM:

                        if (mDelegate != null) {
                            mDelegate.onJsConfirm(message, boolResult);
                        } else {
                            boolResult.finishWithResult(false);
                        }
                        return true;
                    case JAVASCRIPT_PROMPT:

                        if (mDelegate != null) {
                            mDelegate.onJsPrompt(message, stringResult);
                        } else {
                            stringResult.finishWithResult("");
                        }
                        return true;
                    default:
                        // Any other message type returns false without settling jsResult.
                        return false;
                }

            }
        });

    }

    @Override
    public View getView() {
        return this.mView;
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        mView.addJavascriptInterface(object, name);
    }

    @Override
    public void load() {
        // Loads through a manifest asset rather than a page URL, unlike the native wrapper.
        mView.loadAppFromManifest("file:///android_asset/xwalk_manifest.json", null);
    }

    public void onHide() {
        mView.onHide();
    }

    public void pauseTimers() {
        mView.pauseTimers();
    }

    public void onShow() {
        mView.onShow();
    }

    public void resumeTimers() {
        mView.resumeTimers();
    }

    public void onDestroy() {
        mView.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mView.onActivityResult(requestCode, resultCode, data);
    }

    public void executeJavascript(String javascript, ValueCallback<String> resultCallback) {
        mView.evaluateJavascript(javascript, resultCallback);
    }

    @Override
    public void enableDebugging() {
        // Never throws, because no version check is made; the setting goes through
        // XWalkPreferences rather than this view.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);
    }
}
