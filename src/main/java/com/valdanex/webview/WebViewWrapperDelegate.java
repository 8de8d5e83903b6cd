package com.valdanex.webview;

import com.valdanex.util.PendingResult;

/**
 * Receives link navigation and the page's JavaScript dialogs from either web view wrapper.
 */
public interface WebViewWrapperDelegate {
    boolean shouldOverrideUrlLoading(String url);
    void onJsAlert(String message, PendingResult<Boolean> pendingResult);
    void onJsConfirm(String message, PendingResult<Boolean> pendingResult);
    void onJsPrompt(String message, PendingResult<String> pendingResult);
}
