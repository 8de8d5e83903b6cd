/*
 * Hosts the app's web UI in a web view and bridges it to native Android features: dialogs, stored
 * settings, permissions, push tokens, geofences, Wi-Fi, fingerprint auth, HTTP requests and string
 * encryption. The page calls methods on the inner bridge object registered as
 * "AndroidAppInterface". Native code answers through executePlatformJavascript, which prefixes
 * "PlatformInterface." and posts the script to the UI thread. Asynchronous results go back by
 * calling _invokeCallback with the callback UUID the page supplied. Every native-to-page script is
 * dropped until the page calls notifyScriptInterfaceReady. Permission flows store a PendingResult
 * in a public field, then call the generated dispatcher, which ends in one of the annotated grant
 * or denial methods that completes that result.
 */
package com.valdanex.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.net.UrlEscapers;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanex.ValdanexApplication;
import com.valdanex.fingerprint.ValdanexFingerprintManager;
import com.valdanex.geofence.GeofenceManager;
import com.valdanex.geofence.LocationServiceState;
import com.valdanex.geofence.models.SimpleGeofence;
import com.valdanex.messaging.Notification;
import com.valdanex.util.HTTPFetcher;
import com.valdanex.util.ImageSaver;
import com.valdanex.util.InstalledApplicationChecker;
import com.valdanex.util.PendingResult;
import com.valdanex.util.SecurePreferences;
import com.valdanex.webview.DebuggingUnavailableException;
import com.valdanex.webview.WebViewWrapper;
import com.valdanex.webview.WebViewWrapperDelegate;
import com.valdanex.wifi.OnWifiScanCompleteListener;
import com.valdanex.wifi.WifiNetworkManager;
import com.trane.pivot.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import ru.bullyboo.encoder.Encoder;
import ru.bullyboo.encoder.methods.AES;

@RuntimePermissions
public class MainActivity extends FragmentActivity {
    /**
     * Preference key for the versionCode saved next to the push token; getRegistrationId compares
     * it with the running versionCode to decide whether the cached token is still used.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Preference key holding the cached push token in SecurePreferences.
     */
    public static final String PROPERTY_REG_ID = "push_notification_token";
    /**
     * Package id checked before the custom deep-link prefix is launched, and the only package
     * hasAppInstalled can map an app name to.
     */
    private static final String NEST_PACKAGE_NAME = "com.nest.android";
    /**
     * Preference key for the locale saved by storeRegistrationId as language, underscore, country,
     * for example "en_US".
     */
    private static final String CURRENT_LOCALE = "currentLocale";

    protected WebViewWrapper webViewWrapper;
    /**
     * Sender id passed to gcm.register when no usable cached token exists.
     */
    protected String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Stays false until the page calls notifyScriptInterfaceReady. Until then executeJavascript
     * discards scripts rather than queueing them, so earlier lifecycle triggers and callbacks are
     * lost.
     */
    private boolean scriptInterfaceReady;
    protected SecurePreferences prefs = null;

    protected GeofenceManager geofenceManager = null;
    protected ValdanexFingerprintManager valdanexFingerprintManager = null;
    protected WifiNetworkManager wifiNetworkManager = null;
    /**
     * Application context set in onCreate; used for install checks, image saving and by the
     * bridge's push-token lookup.
     */
    protected Context context;
    protected GoogleCloudMessaging gcm;
    protected String regId;
    /**
     * Set in onPause and cleared in onResume; the delayed pause runnable reads it to see whether
     * the app came back within the delay.
     */
    private boolean isPaused;
    /**
     * Records that onHide was called, so onResume calls onShow only after a real hide.
     */
    private boolean isWebViewPaused;

    /**
     * Non-null only between onResume and onPause, so showToastMessage drops notifications that
     * arrive while no activity is in the foreground.
     */
    private static MainActivity currentActivity;

    /**
     * Replaced by every page-initiated saveImage call, so only the most recent request receives
     * the permission outcome.
     */
    public PendingResult<String> currentExternalStoragePermissionListener;
    /**
     * Replaced by every checkLocationPermissions call; only the latest callback UUID is answered.
     */
    public PendingResult<Boolean> currentLocationPermissionListener;

    /**
     * Reads this package's versionCode. A NameNotFoundException for the app's own package is
     * rethrown unchecked rather than returned as a default.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Builds a language-only Locale with no country and makes it the JVM default. It then returns
     * a Context whose configuration uses that locale.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }

    /**
     * Order matters: prefs and the managers are created before createWebview loads the page, so
     * bridge calls made during the first load find them initialised. The fingerprint manager stays
     * null below API 23, and every fingerprint bridge method checks for that.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("myValdanexMobile", "Runtime Android SDK Version: " + Integer.toString(Build.VERSION.SDK_INT));

        // requestFeature has to run before setContentView; the platform throws if a window feature
        // is requested after content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        prefs = new SecurePreferences(this);
        context = getApplicationContext();

        geofenceManager = new GeofenceManager(this);

        if(runtimeSDKSupportsFingerprintAPI()) {
            valdanexFingerprintManager = initializeFingerprintManager();
        }

        wifiNetworkManager = initializeWifiNetworkManager();

        createWebview();
    }

    /**
     * The null check keeps the web view, its delegate and its bridge registration from being
     * created twice.
     */
    protected void createWebview() {
        if (webViewWrapper != null) {
            return;
        }

        webViewWrapper = WebViewWrapper.getImplementationForPlatform(this);

        // FLAG_DEBUGGABLE is set only for debuggable builds, so remote debugging is turned on only
        // there. A wrapper that cannot debug throws, and that exception is ignored.
        boolean isDebuggableApp = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        if (isDebuggableApp) {
            try {
                this.webViewWrapper.enableDebugging();
            } catch (DebuggingUnavailableException e) {}
        }

        this.webViewWrapper.setDelegate(new WebViewWrapperDelegate() {
            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // Returning true stops the web view from loading the URL. mailto links go to an
                // email chooser, while deep links, http(s) and tel links go to other apps.
                if (url.startsWith("mailto:")) {
                    startEmailActivity(url);
                    return true; // Webview is not allowed to handle mailto:
                } else if (url.startsWith("nestmobile")){
                    if (InstalledApplicationChecker.isAppInstalled(context, NEST_PACKAGE_NAME)) {
                        launchExternalActivity(url);
                    }
                    // Stop processing this link for allowing deep link.
                    return true;
                } else if (url.startsWith("http")) {
                    // Open generic http:// links in system browser.
                    launchExternalActivity(url);
                    return true;
                } else if (url.startsWith("tel")){
                    launchExternalActivity(url);
                    return true;
                }

                // Any other scheme is left for the web view to load.
                return false; // allow webview to handle the link
            }

            @Override
            public void onJsAlert(final String message, final PendingResult<Boolean> pendingResult) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(message);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di, int i) {
                                        pendingResult.finishWithResult(true);
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface di) {
                                                pendingResult.finishWithResult(true);
                                            }
                                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }

            @Override
            public void onJsConfirm(final String message, final PendingResult<Boolean> pendingResult) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(message);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                pendingResult.finishWithResult(true);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        pendingResult.finishWithResult(false);
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface di) {
                                                pendingResult.finishWithResult(false);
                                            }
                                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }


            @Override
            public void onJsPrompt(final String message, final PendingResult<String> pendingResult) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(message);

                        final EditText input = new EditText(MainActivity.this);
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        builder.setView(input);

                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                pendingResult.finishWithResult(input.getText().toString());
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                pendingResult.finishWithResult(null);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface di) {
                                pendingResult.finishWithResult(null);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        });

        // The view starts INVISIBLE and stays hidden until the page calls showWebView; the white
        // background shows under a page that has not painted yet.
        View webview = webViewWrapper.getView();
        webview.setVisibility(View.INVISIBLE);
        webview.setBackgroundColor(Color.WHITE);
        LinearLayout webViewContainer = findViewById(R.id.webViewContainer);
        webViewContainer.addView(webview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                             LinearLayout.LayoutParams.MATCH_PARENT));
        webview.setScrollbarFadingEnabled(true);
        webview.requestFocus(View.FOCUS_DOWN);
        // The bridge object is registered under "AndroidAppInterface" before load() is called.
        WebAppInterface appInterface = new WebAppInterface(this,webViewWrapper);

        this.webViewWrapper.addJavascriptInterface(appInterface, "AndroidAppInterface");
        this.webViewWrapper.load();
    }

    /**
     * Builds {"success":..., "wasIntentionallyCancelled":...} and passes it as a single-quoted
     * string argument, for example _invokeCallback('u1',
     * '{"success":true,"wasIntentionallyCancelled":false}'). If put throws, the empty object "{}"
     * is sent.
     */
    private ValdanexFingerprintManager initializeFingerprintManager() {
        return new ValdanexFingerprintManager(new ValdanexFingerprintManager.OnAuthCompleteListener() {
            @Override
            public void onAuthComplete(String callbackUuid, boolean hasAccess, boolean cancelled) {
                JSONObject jsonOutput = new JSONObject();

                try {
                    jsonOutput.put("success", hasAccess);
                    jsonOutput.put("wasIntentionallyCancelled", cancelled);
                } catch (JSONException e) {
                }

                executePlatformJavascript("_invokeCallback('"+callbackUuid+"', '" + jsonOutput.toString() + "')");
            }
        }, this, getFragmentManager());
    }

    /**
     * The WifiManager comes from the application context. Scan results arrive on the listener set
     * here, not as a return value of startScan.
     */
    private WifiNetworkManager initializeWifiNetworkManager() {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiNetworkManager manager = new WifiNetworkManager(this, wifiManager);

        manager.setOnWifiScanCompleteListener(new OnWifiScanCompleteListener() {
                @Override
                public void onEvent(String[] wifiNetworks, String callbackUuid) {
                    // Gson turns the SSID array into a JSON array text such as ["Home","Office"],
                    // which is then passed as a single-quoted string argument.
                    String networksStringified = new Gson().toJson(wifiNetworks);
                    executePlatformJavascript("_invokeCallback('"+callbackUuid+"', '" + networksStringified + "')");
                }
            });

        return manager;
    }

    /**
     * Only the To address and Subject are copied from the mailto URL. The "message/rfc822" type
     * limits the chooser to apps that handle email messages.
     */
    private void startEmailActivity(String url) {
        MailTo mailToUrl = MailTo.parse(url);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailToUrl.getTo()});
        i.putExtra(Intent.EXTRA_SUBJECT, mailToUrl.getSubject());
        i.setType("message/rfc822");
        startActivity(Intent.createChooser(i, "Send Email Using: "));
    }

    /**
     * startActivity throws ActivityNotFoundException when no installed app handles the URI.
     */
    private void launchExternalActivity(String url){
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    //Checks if the registration id stored in the application is for the current app version.
    private String getRegistrationId(Context context) {
        // An empty string means "no usable token" and makes the caller register again.
        // Integer.MIN_VALUE as the default version keeps a token saved without a version from
        // matching any real versionCode.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    //Stores the registration id and the app versionCode in the application's SharedPreferences.
    @SuppressLint("ApplySharedPref")
    private void storeRegistrationId(Context context, String regId) {
        // Saves the token, the versionCode it belongs to and the current locale in one commit.
        // commit is synchronous, so the page is notified only after the values are readable
        // through getStoredValue.
        int appVersion = getAppVersion(context);
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // For a default locale of English in the United States this stores "en_US".
        editor.putString(CURRENT_LOCALE, language + "_" + country);
        updateResources(context, language);
        editor.commit();
        executePlatformJavascript("triggerLocalSettingsChanged()");
    }

    /**
     * The dispatcher matches the request code to the pending permission request and calls the
     * grant or denial method for saveImage or location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The page is told about the pause at once, but web timers are paused only if the app is still
     * paused 10 seconds later. A quick switch away and back never stops them.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;

        executePlatformJavascript("triggerAppPause()");

        if (webViewWrapper != null) {
            // Handler() binds to the main looper because onPause runs on the UI thread. The delay
            // is 10*1000 = 10,000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isPaused) {
                        // App was resumed, don't pause timers
                        return;
                    }

                    webViewWrapper.pauseTimers();
                    webViewWrapper.onHide();
                    isWebViewPaused = true;
                }
            }, 10*1000);
        }

        // Clearing the static reference makes postNotification drop messages until onResume sets
        // it again.
        currentActivity = null; // receive no notifications while paused
    }

    /**
     * resumeTimers is called on every resume, even when the delayed pause never ran; onShow runs
     * only if the web view was actually hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;

        if (webViewWrapper != null)
        {
            webViewWrapper.resumeTimers();
            if (isWebViewPaused)
            {
                webViewWrapper.onShow();
                isWebViewPaused = false;
            }
        }

        currentActivity = this;
        // May show a recovery dialog or finish the activity when Google Play services are
        // unavailable; the result is ignored here.
        checkGooglePlayServices();

        executePlatformJavascript("triggerAppResume()");
    }

    /**
     * GONE stays in effect until the page calls showWebView or hideWebView. The onRestart redraw
     * toggle acts only on VISIBLE or INVISIBLE.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        webViewWrapper.getView().setVisibility(View.GONE);

        executePlatformJavascript("triggerAppStop()");
    }

    /**
     * 100 ms after restart the visibility is flipped away and back within one UI-thread run, which
     * invalidates the view without changing its final state.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        executePlatformJavascript("triggerAppRestart()");

        // Force the webview to redraw by toggling its visibility
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = webViewWrapper.getView();
                int viewState = view.getVisibility();

                if(viewState == View.VISIBLE) {
                    view.setVisibility(View.INVISIBLE);
                    view.setVisibility(View.VISIBLE);
                } else if(viewState == View.INVISIBLE) {
                    view.setVisibility(View.VISIBLE);
                    view.setVisibility(View.INVISIBLE);
                } else {
                    Log.w("myValdanexMobile", "Can't force the webview to redraw because its current state is unknown");
                }
            }
        }, 100);
    }

    /**
     * The wrapper is destroyed after the framework's onDestroy; the null check covers an activity
     * destroyed before createWebview ran.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webViewWrapper != null)
        {
            webViewWrapper.onDestroy();
        }
    }

    /**
     * Every activity result, whatever its request code, is forwarded to the wrapper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (webViewWrapper != null) {
            webViewWrapper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Static entry point for notifications arriving outside the activity; it only reaches the page
     * while some MainActivity is resumed.
     */
    public static void postNotification(Notification notification) {
        showToastMessage(notification.getMessage());
    }

    private static void showToastMessage(String message) {
        if (currentActivity != null) {
            try {
                // URLEncoder writes spaces as '+', so they are turned into %20. "Door open"
                // becomes "Door%20open". Percent-encoding also removes quote characters that could
                // end the double-quoted JS literal.
                String encodedMessage = URLEncoder.encode(message, "utf-8").replace("+", "%20");
                String content = "bannerMessage(" + "\"" + encodedMessage + "\")";
                currentActivity.executePlatformJavascript(content);
            } catch (UnsupportedEncodingException ex) {
                Log.e("myValdanexMobile", "Encoding exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Returns true only when services are available. A recoverable error shows the library's
     * dialog with request code 9000; any other error finishes the activity. Both error cases
     * return false.
     */
    private boolean checkGooglePlayServices() {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                GooglePlayServicesUtil.getErrorDialog(errorCode, this, 9000).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Runs only once write permission is held. The result text already carries single quotes, so
     * invokeCallback inserts it as a JS string literal.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void saveImage(String imageData) {
        new ImageSaver(context).saveBase64ImageData(imageData);

        if (currentExternalStoragePermissionListener != null) {
            currentExternalStoragePermissionListener.finishWithResult("'{\"hasPermission\": true, \"message\": \"Screenshot saved to device.\"}'");
        }
    }

    /**
     * Reports the refusal in the same quoted JSON shape as the success case, with hasPermission
     * false.
     */
    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void externalStoragePermissionDenied() {
        if (currentExternalStoragePermissionListener != null) {
            currentExternalStoragePermissionListener.finishWithResult("'{\"hasPermission\": false, \"message\": \"Cannot save screenshot without permission to write to device storage.\"}'");
        }
    }

    /**
     * Reached only when fine location is held; the page's callback receives the literal true.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    public void locationPermissionGranted() {
        if (currentLocationPermissionListener != null) {
            currentLocationPermissionListener.finishWithResult(true);
        }
    }

    /**
     * Reached when the user refuses fine location; the page's callback receives the literal false.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    public void locationPermissionDenied() {
        if (currentLocationPermissionListener != null) {
            currentLocationPermissionListener.finishWithResult(false);
        }
    }

    /**
     * Back presses are consumed and handed to the page, which decides what to do. Leaving the app
     * goes through the page calling exitApp. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                executePlatformJavascript("triggerBackButton()");
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Scripts sent before the page reports readiness are logged and discarded, not queued.
     */
    private void executeJavascript(final String script, final ValueCallback<String> callback) {
        if (this.scriptInterfaceReady) {
            Log.d("myValdanexMobile", "Native code executing Javascript");
            this.webViewWrapper.executeJavascript(script, callback);
        } else {
            Log.w("myValdanexMobile", "Native code attempted to execute Javascript before script interface was ready");
        }
    }

    private void executePlatformJavascript(final String hook) {
        executePlatformJavascript(hook, null);
    }

    /**
     * Wraps a hook as "PlatformInterface.<hook>;" so "triggerAppPause()" runs as
     * "PlatformInterface.triggerAppPause();". Posting to the UI thread lets it be called from the
     * bridge thread or from callbacks.
     */
    private void executePlatformJavascript(final String hook, final ValueCallback<String> callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.executeJavascript("PlatformInterface." + hook + ";", callback);
            }
        });
    }

    //The fingerprint API needs Android SDK version 23 or later.
    private boolean runtimeSDKSupportsFingerprintAPI(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns null for a missing key. Reading under the prefs lock keeps it from interleaving with
     * saveStoredValue's edit-and-commit.
     */
    private String retrieveStoredValue(String key) {
        synchronized (prefs) {
            return prefs.getString(key, null);
        }
    }

    /**
     * The write is posted to the UI thread, so setStoredValue returns before the value is
     * committed. A getStoredValue issued right after it can still see the old value. The page is
     * notified after the commit.
     */
    private void saveStoredValue(final String key, final String value) {
        runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void run() {
                synchronized (prefs) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(key, value);
                    editor.commit();

                    executePlatformJavascript("triggerLocalSettingsChanged()");
                }
            }
        });
    }

    /**
     * Each public method carries both the platform and the org.xwalk JavascriptInterface
     * annotations, so the same object is exposed under either web view engine. Methods that touch
     * views post to the UI thread.
     */
    public class WebAppInterface {
        Context context;
        WebViewWrapper webViewWrapper;
        /**
         * Created inside createWebview on the main thread, so enqueueIn callbacks run on the main
         * looper.
         */
        Handler enqueueInHandler;

        WebAppInterface(Context context, WebViewWrapper webViewWrapper) {
            this.context = context;
            this.webViewWrapper = webViewWrapper;
            this.enqueueInHandler = new Handler();
        }

        /**
         * The argument is inserted as a raw JS expression, so callers must pass a literal or an
         * already quoted string. invokeCallback("u1", "true") runs
         * PlatformInterface._invokeCallback('u1', true);
         */
        private void invokeCallback(String callbackUuid, String argument) {
            executePlatformJavascript("_invokeCallback('" + callbackUuid + "', " + argument + ")");
        }

        private void invokeCallback(String callbackUuid) {
            executePlatformJavascript("_invokeCallback('" + callbackUuid + "')");
        }

        /**
         * Guava's fragment escaper leaves apostrophes and parentheses alone, and they are replaced
         * afterwards so the result fits inside a single-quoted JS literal. "it's (ok)" becomes
         * "it%27s%20%28ok%29".
         */
        private String encodeURIComponent(String uri) {
            String encoded = UrlEscapers.urlFragmentEscaper().escape(uri);
            encoded = encoded.replaceAll("'", "%27");
            encoded = encoded.replaceAll("\\(", "%28");
            encoded = encoded.replaceAll("\\)", "%29");

            return encoded;
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void notifyScriptInterfaceReady() {
            MainActivity.this.scriptInterfaceReady = true;
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void showWebView() {
            runOnUiThread(new Runnable() {
                public void run() {
                    webViewWrapper.getView().setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void hideWebView() {
            runOnUiThread(new Runnable() {
                public void run() {
                    webViewWrapper.getView().setVisibility(View.INVISIBLE);
                }
            });
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void setPlatformAttributes() {
            //Set mobile OS platform
            executePlatformJavascript("setBundleIdentifier('" + context.getPackageName() + "')");
            executePlatformJavascript("setPlatformName('android')");
            executePlatformJavascript("setManufacturer('" + Build.MANUFACTURER + "')");
            executePlatformJavascript("setModel('" + Build.MODEL + "')");
            executePlatformJavascript("setOsVersion('" + Build.VERSION.RELEASE + "')");
            executePlatformJavascript("setDeviceName('" + Build.MODEL + " " + Build.SERIAL + "')");
            executePlatformJavascript("setDeviceUUID('" + prefs.getUUID() + "')");
            executePlatformJavascript("setCurrentLocale('" +  Locale.getDefault().getLanguage() + "')");

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                executePlatformJavascript("setAppVersion('" + version + "')");
            } catch (Exception e) {
            }
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void exitApp() {
            ((Activity) context).finish();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String getStoredValue(String key) {
            return retrieveStoredValue(key);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void setStoredValue(String key, String value) {
            saveStoredValue(key, value);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        @SuppressLint("ApplySharedPref")
        public void clearStoredValue(String key) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();

            executePlatformJavascript("triggerLocalSettingsChanged()");
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        @SuppressLint("ApplySharedPref")
        public void clearStoredValues() {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();

            executePlatformJavascript("triggerLocalSettingsChanged()");
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void saveImage(final String callbackUuid, final String imageData) {
            currentExternalStoragePermissionListener = new PendingResult<String>() {
                @Override
                public void finishWithResult(String resultData) {
                    invokeCallback(callbackUuid, resultData);
                }
            };

            MainActivityPermissionsDispatcher.saveImageWithCheck(MainActivity.this, imageData);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void keepScreenOn() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webViewWrapper.getView().setKeepScreenOn(true);
                }
            });
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void allowScreenDimming() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webViewWrapper.getView().setKeepScreenOn(false);
                }
            });
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void obtainPushNotificationToken() {
            try {
                if (checkGooglePlayServices()) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                    regId = getRegistrationId(context);
                    if (regId.isEmpty()) {
                        regId = gcm.register(SENDER_ID);
                        storeRegistrationId(context, regId);
                    }

                    executePlatformJavascript("triggerNotificationTokenObtained(" + "'" + regId + "'" + ")");
                }
            } catch (IOException ignored) {

            }
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void clearNotifications() {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public boolean isNotificationSoundConfigurable() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void hideSoftKeyboard() {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // The web view's window token identifies the window whose soft keyboard is hidden.
            imm.hideSoftInputFromWindow(webViewWrapper.getView().getWindowToken(), 0);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void sendGoogleAnalyticsEvent(String eventCategory, String eventAction, String eventLabel) {
            // Passed straight to the application-level analytics helper.
            ValdanexApplication.sendGoogleAnalyticsEvent(eventCategory, eventAction, eventLabel);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void sendGoogleAnalyticsTiming(String eventCategory, String name, String eventLabel, long milliseconds) {
            // Passed straight to the application-level analytics helper along with the measured
            // duration in milliseconds.
            ValdanexApplication.sendGoogleAnalyticsTiming(eventCategory, name, eventLabel, milliseconds);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void checkLocationPermissions(final String callbackUuid) {
            currentLocationPermissionListener = new PendingResult<Boolean>() {
                @Override
                public void finishWithResult(Boolean resultData) {
                    invokeCallback(callbackUuid, Boolean.toString(resultData));
                }
            };

            MainActivityPermissionsDispatcher.locationPermissionGrantedWithCheck(MainActivity.this);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void areLocationServicesEnabled(String callbackUuid) {
            LocationServiceState state = new LocationServiceState(context);
            // All three location sources must be on; any one disabled gives false.
            boolean result = (state.gpsEnabled && state.networkEnabled && state.highAccuracyEnabled);
            invokeCallback(callbackUuid, Boolean.toString(result));
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void getLocationServicesWarningMessage(String callbackUuid) {
            LocationServiceState state = new LocationServiceState(context);
            // Each \\n in this source is a backslash followed by n in the Java string, not a
            // newline. With only GPS off, the message is the header plus "* GPS is not
            // enabled.\\n".
            String message = "Geofencing needs some additional location services to be enabled to function properly:\\n\\n";

            if (!state.gpsEnabled) {
                message += "* GPS is not enabled.\\n";
            }

            if (!state.networkEnabled) {
                message += "* Network-based location is not enabled.\\n";
            }

            if (!state.highAccuracyEnabled) {
                message += "* High accuracy location mode is not enabled.\\n\\n";
            }

            JSONObject jsonOutput = new JSONObject();

            try {
                jsonOutput.put("message", message);
            } catch (JSONException e) {
                Log.e("myValdanexMobile", "Failed to create JSON from getLocationServicesWarningMessage");
                // This fallback passes an object literal with a null message, while the normal
                // path passes the JSON as a quoted string.
                invokeCallback(callbackUuid, "{\"message\":null}");
                return;
            }

            invokeCallback(callbackUuid, "'" + jsonOutput.toString() + "'");
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void openAppSettings() {
            // Opens the system details page for the package named in the URI literal, not for
            // getPackageName().
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.trane.pivot"));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void openLocationServiceSettings() {
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void openWifiSettings() {
            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void setGeofences(String geofencesStringified) {
            ArrayList<SimpleGeofence> geofences = new ArrayList<>();

            try {
                JSONArray json = new JSONArray(geofencesStringified);

                for (int i = 0; i < json.length(); i++) {
                    JSONObject geofenceJSON = json.getJSONObject(i);
                    String id = geofenceJSON.getString("id");
                    String name = geofenceJSON.getString("name");
                    String latitude = geofenceJSON.getString("latitude");
                    String longitude = geofenceJSON.getString("longitude");
                    int radius = geofenceJSON.getInt("radius");
                    String hrefAcknowledge = geofenceJSON.getString("hrefAcknowledge");
                    String hrefEnter = geofenceJSON.getString("hrefEnter");
                    String hrefExit = geofenceJSON.getString("hrefExit");

                    geofences.add(new SimpleGeofence(id, name, latitude, longitude, radius, hrefAcknowledge, hrefEnter, hrefExit));
                }

            } catch (JSONException e) {
                Log.e("myValdanexMobile", "setGeofences called with invalid JSON: " + geofencesStringified);
                return;
            }

            geofenceManager.setGeofences(geofences);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void startGeofenceService() {
            // Delegates to the geofence manager; whatever geofences were last set are the ones it
            // works with.
            geofenceManager.startGeofenceService();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void stopGeofenceService() {
            geofenceManager.stopGeofenceService();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String getGeofenceCrossings() {
            // Returns the crossings synchronously as JSON text produced by the geofence manager.
            return geofenceManager.getGeofenceCrossingsAsJSON();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public boolean hasAppInstalled(String appName) {
            String packageName = "unknown";
            switch (appName) {
                case "nest":
                packageName = NEST_PACKAGE_NAME;
                break;
            default:
                break;
            }
            return InstalledApplicationChecker.isAppInstalled(context, packageName);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void wifiScan(String callbackUuid) {
            // The SSID list arrives later through the scan listener set in
            // initializeWifiNetworkManager, keyed by this UUID.
            wifiNetworkManager.startScan(callbackUuid);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void connectToWifiNetwork(String ssid, String password) {
            // Credentials are passed unchanged to the Wi-Fi manager; nothing is sent back to the
            // page.
            wifiNetworkManager.connectToWifiNetwork(ssid, password);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public boolean isFingerprintAuthAvailable()
        {
            // The manager is null below API 23, so fingerprint auth reports unavailable there.
            if(valdanexFingerprintManager == null)
            {
                return false;
            }

            return valdanexFingerprintManager.isFingerprintAuthAvailable();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void authenticateWithFingerprint(String callbackUuid)
        {
            // Without a manager the request is ignored and the page's callback never fires.
            if(valdanexFingerprintManager == null)
            {
                return;
            }
            valdanexFingerprintManager.startAuth(callbackUuid);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void cancelFingerprintAuthentication()
        {
            // Without a manager there is no authentication in progress to cancel.
            if(valdanexFingerprintManager == null)
            {
                return;
            }
            valdanexFingerprintManager.cancelAuth();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void nativeHTTPRequest(final String callbackUuid, String url, final String method, String headersStringified, String body) {
            // Parse headers stringified into a map
            Map<String,String> headers = new Gson().fromJson(headersStringified, new TypeToken<Map<String, String>>(){}.getType());

            try {
                // Kick off HTTP request
                new HTTPFetcher().request(method, url, headers, body, new PendingResult<HTTPFetcher.HTTPResult>() {
                    @Override
                    public void finishWithResult(HTTPFetcher.HTTPResult result) {
                        try {
                            JSONObject jsonBlob = result.toJSON();
                            String jsonBlobStringified = jsonBlob.toString();
                            invokeCallback(callbackUuid, "'" + encodeURIComponent(jsonBlobStringified) + "'");
                            return;
                        } catch (JSONException e) {
                            Log.e("myValdanexMobile", "Failed to create JSON in nativeHTTPRequest");
                            invokeCallback(callbackUuid, "'" + encodeURIComponent("{\"error\":true,\"errorDescription\":\"Failed to create JSON from nativeHTTPGet\"}") + "'");
                        }
                    }
                });
            } catch(HTTPFetcher.UnsupportedMethodError e) {
                try {
                    JSONObject jsonBlob = new JSONObject();
                    jsonBlob.put("error", true);
                    // Pass through e.getMessage() to error description
                    jsonBlob.put("errorDescription", e.getMessage());
                    String jsonBlobStringified = jsonBlob.toString();
                    invokeCallback(callbackUuid, "'" + encodeURIComponent(jsonBlobStringified) + "'");
                    return;
                } catch (JSONException e2) { }
            }
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void enqueueIn(final String callbackUuid, float delayInMilliseconds) {
            enqueueInHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webViewWrapper.executeJavascript("PlatformInterface._invokeCallback('" + callbackUuid + "')", null);
                }
            }, (long) delayInMilliseconds);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String encryptStringFor724OpenAuth(String key, String stringToEncrypt) {
            int stringLength = stringToEncrypt.length();
            int blockSize = 16;
            int remainder = stringLength % blockSize;
            int padLength = blockSize - remainder;
            char[] paddingCharacters = new char[padLength];

            if (padLength > 0) {
                // Set last character to the ASCII value of the total padding length.
                paddingCharacters[padLength - 1] = (char)padLength;
            }

            String paddedStringToEncrypt = stringToEncrypt + new String(paddingCharacters);

            String encryptedString = Encoder.BuilderAES()
                    .message(paddedStringToEncrypt)
                    .method(AES.Method.AES_ECB_NO_PADDING)
                    .key(key)
                    .keySize(AES.Key.SIZE_128)
                    .encrypt();

            // The encoder's result is Base64 text. It is decoded to raw bytes and re-encoded with
            // URL_SAFE, which writes '-' and '_' in place of '+' and '/'.
            byte[] encryptedBytes = encryptedString.getBytes();
            byte[] decodedBytes = Base64.decode(encryptedBytes, Base64.DEFAULT);
            byte[] urlSafeBytes = Base64.encode(decodedBytes, Base64.URL_SAFE);
            return new String(urlSafeBytes);
        }
    }
}
