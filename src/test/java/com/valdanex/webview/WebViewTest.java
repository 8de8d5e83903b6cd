/*
 * Tests which web view the app builds from a version string and how the clients it installs
 * behave. Major version 52 and up gives the platform WebView; a lower or unreadable version gives
 * an XWalkView, whose URL comes from the app manifest. Link handling is driven through the
 * WebViewClient's shouldOverrideUrlLoading, and the intents the activity starts are read back from
 * the Robolectric shadow. Page alerts, prompts and confirms become AlertDialogs whose buttons send
 * the answer back to the page's result object. Remote debugging is checked against the
 * application's debuggable flag.
 */
package com.valdanex.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.valdanex.AppTestBase;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebViewTest extends AppTestBase {

    @Test
    public void nativeWebViewFromMajor52AndCrosswalkBelowOrWhenUnreadable() {
        // Major 52 is the lowest version that gives the platform WebView.
        startApp("52.0.2743.98");
        assertTrue(webView() instanceof WebView);

        startApp("51.0.2704.106");
        // With the XWalkView stub, the URL is the manifest's folder plus its start_url. This
        // checks that the app loaded a manifest under www/.
        assertEquals("file:///android_asset/www/index.html?platform=android", ((XWalkView) webView()).getUrl());

        startApp("developer build");
        // A version with no readable major number falls back to Crosswalk rather than failing.
        assertTrue(webView() instanceof XWalkView);
    }

    @Test
    public void debuggableBuildTurnsOnRemoteDebugging() {
        // XWalkPreferences keeps its values in static state for the whole process. Resetting it
        // here stops an earlier true from passing the first check.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, false);
        startApp("51.0.2704.106");
        assertFalse(XWalkPreferences.getValue(XWalkPreferences.REMOTE_DEBUGGING));

        // Setting FLAG_DEBUGGABLE before the next startApp is what turns remote debugging on.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        startApp("51.0.2704.106");
        assertTrue(XWalkPreferences.getValue(XWalkPreferences.REMOTE_DEBUGGING));
    }

    /**
     * Hands the installed WebViewClient a main-frame GET with a gesture. True means the app
     * handled the link itself instead of letting the view load it.
     */
    private boolean follow(final String url) {
        WebView webView = (WebView) webView();
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /**
     * Each call consumes one started intent and gives null when none is left, so the checks below
     * must follow launch order.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksOpenEmailBrowserDialerAndNestOnlyWhenInstalled() {
        startReadyApp();

        assertTrue(follow("mailto:service@example.com?subject=Unit%2012"));
        // The started intent wraps the email intent in EXTRA_INTENT. The subject Unit%2012 must
        // arrive decoded as Unit 12.
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("service@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Unit 12", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // Web and phone links are handed to other apps as VIEW intents with the link as data.
        assertTrue(follow("https://example.com/help"));
        assertEquals(Uri.parse("https://example.com/help"), nextStarted().getData());
        assertTrue(follow("tel:5551234"));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        assertTrue(follow("nestmobile://home"));
        // The link counts as handled, but nothing starts while the package it needs is not
        // installed.
        assertNull(nextStarted());
        PackageInfo nest = new PackageInfo();
        nest.packageName = "com.nest.android";
        nest.applicationInfo = new ApplicationInfo();
        nest.applicationInfo.packageName = nest.packageName;
        // Installing the package in the shadow package manager makes the same link start a VIEW
        // intent.
        shadowOf(activity.getPackageManager()).installPackage(nest);
        assertTrue(follow("nestmobile://home"));
        assertEquals(Uri.parse("nestmobile://home"), nextStarted().getData());

        // Local asset pages return false, so the WebView loads them itself and nothing is started.
        assertFalse(follow("file:///android_asset/www/settings.html"));
        assertNull(nextStarted());
    }

    private AlertDialog latestDialog() {
        // Idling the main looper first makes dialogs posted to it exist before the shadow reports
        // the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets the button's listener, and with it the page result's
        // receiver, run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageDialogsShowNativelyAndReturnTheAnswer() {
        startReadyApp();
        WebView webView = (WebView) webView();
        final boolean[] confirmed = new boolean[1];
        // Confirming the JsResult calls this receiver. The one-element array lets the lambda set a
        // flag the test can read.
        JsResult alert = new JsResult(result -> confirmed[0] = true);
        // True means the app shows its own dialog in place of the default one.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "Saved", alert));
        assertEquals("Saved", shadowOf(latestDialog()).getMessage().toString());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);

        final String[] answer = new String[1];
        // The receiver reads the text passed to the result's confirm through getStringResult.
        JsPromptResult prompt = new JsPromptResult(result -> answer[0] = ((JsPromptResult) result).getStringResult());
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "", "Name?", "", prompt);
        ((EditText) shadowOf(latestDialog()).getView()).setText("Lobby");
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lobby", answer[0]);

        // Restarting with major 51 gives an XWalkView, whose UI client must show the same kind of
        // native dialog.
        startApp("51.0.2704.106");
        final String[] crosswalkAnswer = new String[1];
        XWalkView view = (XWalkView) webView();
        view.getUIClient().onJavascriptModalDialog(view, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_CONFIRM, "", "Delete?", "",
                new XWalkJavascriptResult() {
                    public void confirm() { crosswalkAnswer[0] = "confirm"; }
                    public void confirmWithResult(String result) { crosswalkAnswer[0] = result; }
                    public void cancel() { crosswalkAnswer[0] = "cancel"; }
                });
        assertEquals("Delete?", shadowOf(latestDialog()).getMessage().toString());
        // The negative button must map to cancel, not to confirm.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancel", crosswalkAnswer[0]);
    }
}
