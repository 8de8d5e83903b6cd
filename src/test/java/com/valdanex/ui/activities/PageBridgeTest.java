/*
 * Robolectric tests for the JavaScript bridge between MainActivity and its page. They cover the
 * ready handshake, stored values, permission-gated image saving and location checks, screen and
 * settings jobs, analytics hits, delayed callbacks, the block encryption used for open auth, and
 * the lifecycle events forwarded to the page. Most tests start a ready app, call a bridge method
 * and compare the last JavaScript sent. Permission prompts are completed by
 * answerPermissionRequest, which returns a result through the shadow activity, so the bridge's
 * callback can be checked afterwards.
 */
package com.valdanex.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import com.valdanex.AppTestBase;
import com.valdanex.util.SecurePreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class PageBridgeTest extends AppTestBase {

    /** Everything native code sent to a Crosswalk page, in order. */
    private List<String> sentToCrosswalkPage() {
        // Idles first so calls posted to the main looper are logged, then strips the
        // evaluateJavascript prefix from each line logged under the XWalkView tag.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XWalkView")) {
            sent.add(item.msg.replaceFirst("^evaluateJavascript ", ""));
        }
        return sent;
    }

    @Test
    public void handshakeDropsCallsUntilReadyThenSendsPlatformAttributes() {
        startApp("51.0.2704.106");
        View webView = webView();
        // The interface is taken from the web view's registered map under the name
        // AndroidAppInterface, so the test can call it the way the page would.
        MainActivity.WebAppInterface page = (MainActivity.WebAppInterface) ReflectionHelpers.<java.util.Map<String, Object>>getField(webView, "mJavascriptInterfaces").get("AndroidAppInterface");
        page.setPlatformAttributes();
        // Before notifyScriptInterfaceReady, a call that would send platform attributes must send
        // nothing at all.
        assertTrue(sentToCrosswalkPage().isEmpty());

        page.notifyScriptInterfaceReady();
        page.showWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        page.setPlatformAttributes();
        String uuid = new SecurePreferences(activity).getUUID();
        List<String> sent = sentToCrosswalkPage();
        assertTrue(sent.contains("PlatformInterface.setBundleIdentifier('com.trane.pivot');"));
        assertTrue(sent.contains("PlatformInterface.setPlatformName('android');"));
        assertTrue(sent.contains("PlatformInterface.setDeviceUUID('" + uuid + "');"));
        assertTrue(sent.contains("PlatformInterface.setAppVersion('1.8.1');"));
        // Exactly nine calls reach the page after the handshake, four of which are checked by
        // content.
        assertEquals(9, sent.size());

        page.clearStoredValues();
        // Clearing the stored values must keep the device UUID.
        assertEquals(uuid, new SecurePreferences(activity).getUUID());
        page.hideWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    @Test
    public void storedValuesAreKeptEncryptedAndEachChangeTellsThePage() throws Exception {
        startReadyApp();
        bridge().setStoredValue("site", "North Campus");
        // Each write must tell the page that the settings changed.
        assertEquals("PlatformInterface.triggerLocalSettingsChanged();", lastJavascript());
        bridge().setStoredValue("unit", "7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("North Campus", new SecurePreferences(RuntimeEnvironment.getApplication()).getString("site", null));
        // Reads the raw preferences file directly: neither the key nor the value may appear there
        // in plain form.
        SharedPreferences raw = RuntimeEnvironment.getApplication().getSharedPreferences("secure_prefs", Context.MODE_PRIVATE);
        assertFalse(raw.getAll().toString().contains("site") || raw.getAll().toString().contains("North Campus"));

        // Clearing one key leaves the others in place; clearing them all removes the rest and
        // again notifies the page.
        bridge().clearStoredValue("site");
        assertNull(bridge().getStoredValue("site"));
        assertEquals("7", bridge().getStoredValue("unit"));
        bridge().clearStoredValues();
        assertNull(bridge().getStoredValue("unit"));
        assertEquals("PlatformInterface.triggerLocalSettingsChanged();", lastJavascript());
    }

    /** Answers the app's last permission request as the system's permission dialog would. */
    private void answerPermissionRequest(int result) {
        // Takes the intent the activity started for a result, then sends back RESULT_OK with the
        // same names and a single result code, so it only fits a request for one permission.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void saveImageWritesWithPermissionAndAsksOtherwise() throws Exception {
        startReadyApp();
        // Seven bytes beginning with the PNG signature's first four; the content is only compared
        // back byte for byte.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP);

        // Without the write permission the save asks for it first, and the callback reports the
        // answer, false when it is denied.
        bridge().saveImage("refused", dataUrl);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertTrue(lastJavascript().startsWith("PlatformInterface._invokeCallback('refused', '{\"hasPermission\": false"));

        bridge().saveImage("pending", dataUrl);
        // A grant at the prompt lets the pending save finish with hasPermission true.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(lastJavascript().startsWith("PlatformInterface._invokeCallback('pending', '{\"hasPermission\": true"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Bare Base64 without the data URL prefix is accepted as well.
        bridge().saveImage("granted", Base64.encodeToString(image, Base64.NO_WRAP));
        assertTrue(lastJavascript().startsWith("PlatformInterface._invokeCallback('granted', '{\"hasPermission\": true"));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Two files show that both the prompted save and the direct save wrote to the pictures
        // folder.
        assertEquals(2, saved.length);
        assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void screenJobs() {
        startReadyApp();
        bridge().keepScreenOn();
        // Keep-screen-on reaches the web view through posted work, hence the idle before each
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView().getKeepScreenOn());
        bridge().allowScreenDimming();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(webView().getKeepScreenOn());
        bridge().hideSoftKeyboard();
        // hideSoftKeyboard is only called here and not checked, while exitApp must finish the
        // activity.
        bridge().exitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void analyticsCallsReachTheTracker() {
        startReadyApp();
        bridge().sendGoogleAnalyticsEvent("Schedule", "save", "weekday");
        bridge().sendGoogleAnalyticsTiming("Page", "load", "home", 1200);
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GoogleAnalytics");
        // The event is the second-to-last hit and the timing is the last, so the two calls are
        // logged in call order. The event must carry the action, category and label along with a
        // user id parameter.
        String event = hits.get(hits.size() - 2).msg;
        assertTrue(event, event.contains("&ea=save") && event.contains("&ec=Schedule") && event.contains("&el=weekday") && event.contains("&uid="));
        // The 1200 ms value passed in must appear as the user timing parameter.
        assertTrue(hits.get(hits.size() - 1).msg.contains("&utt=1200"));
    }

    @Test
    public void checkLocationPermissionsCallsBackTrueOrFalse() {
        startReadyApp();
        bridge().checkLocationPermissions("loc");
        // With no location permission the bridge asks for it, and a denial calls back false.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals("PlatformInterface._invokeCallback('loc', false);", lastJavascript());

        // Once fine location is granted, the check calls back true straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bridge().checkLocationPermissions("loc2");
        assertEquals("PlatformInterface._invokeCallback('loc2', true);", lastJavascript());
    }

    @Test
    public void locationServicesStateAndWarningNamingOnlyWhatIsOff() {
        startReadyApp();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With both providers on and high-accuracy mode set, the services are reported as enabled.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        bridge().areLocationServicesEnabled("on");
        assertEquals("PlatformInterface._invokeCallback('on', true);", lastJavascript());

        // Turning off GPS alone is enough to report the services as disabled, and the warning then
        // names GPS without mentioning the network provider or high accuracy.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        bridge().areLocationServicesEnabled("off");
        assertEquals("PlatformInterface._invokeCallback('off', false);", lastJavascript());
        bridge().getLocationServicesWarningMessage("warn");
        String warning = lastJavascript();
        assertTrue(warning, warning.contains("GPS is not enabled"));
        assertFalse(warning, warning.contains("Network-based") || warning.contains("High accuracy"));
    }

    @Test
    public void settingsScreensOpen() {
        startReadyApp();
        bridge().openAppSettings();
        Intent appSettings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // App settings open on this package's detail page, given as a package: URI.
        assertEquals(Uri.parse("package:com.trane.pivot"), appSettings.getData());
        bridge().openLocationServiceSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        bridge().openWifiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void hasAppInstalledNest() {
        startReadyApp();
        // The name 'nest' is checked against the package com.nest.android, and the result is false
        // until the package manager knows that package.
        assertFalse(bridge().hasAppInstalled("nest"));
        PackageInfo nest = new PackageInfo();
        nest.packageName = "com.nest.android";
        nest.applicationInfo = new ApplicationInfo();
        nest.applicationInfo.packageName = nest.packageName;
        shadowOf(activity.getPackageManager()).installPackage(nest);
        assertTrue(bridge().hasAppInstalled("nest"));
    }

    @Test
    public void enqueueInCallsThePageBackAfterTheDelay() {
        startReadyApp();
        // With a 500 ms delay the callback has not been sent at 499 ms, and one more millisecond
        // sends it, with no arguments after the name.
        bridge().enqueueIn("later", 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNotEquals("PlatformInterface._invokeCallback('later')", lastJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("PlatformInterface._invokeCallback('later')", lastJavascript());
    }

    /**
     * Reference result: AES in ECB mode with no padding of its own, so the caller must pass text
     * already padded to a multiple of 16 bytes, encoded as URL-safe Base64.
     */
    private static String expectedOpenAuth(String key, String paddedText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        // The key's UTF-8 bytes are used directly as the AES key, so the 16-character key gives
        // AES-128.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.encodeToString(cipher.doFinal(paddedText.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE);
    }

    @Test
    public void encryptStringFor724OpenAuthPadsTo16BytesAndEncrypts() throws Exception {
        startReadyApp();
        String key = "0123456789abcdef";
        // 'user:42' is 7 bytes, so it is padded with 8 zero bytes plus a final byte 9, the pad
        // count, to reach 16.
        assertEquals(expectedOpenAuth(key, "user:42" + "\0\0\0\0\0\0\0\0" + (char) 9),
                bridge().encryptStringFor724OpenAuth(key, "user:42"));
        String fullBlock = "abcdefghijklmnop";
        // A full 16-byte input still gains a whole block: 15 zero bytes and then byte 16, for 32
        // bytes in all.
        assertEquals(expectedOpenAuth(key, fullBlock + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0" + (char) 16),
                bridge().encryptStringFor724OpenAuth(key, fullBlock));
    }

    @Test
    public void lifecycleIsSentToThePage() {
        startReadyApp();
        controller.pause();
        // Each lifecycle step must send its own trigger to the page.
        assertEquals("PlatformInterface.triggerAppPause();", lastJavascript());
        controller.resume();
        assertEquals("PlatformInterface.triggerAppResume();", lastJavascript());
        // A pause followed by a resume leaves the web view unpaused once 10 seconds of posted work
        // have run, while a pause on its own leaves it paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "isWebViewPaused"));

        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "isWebViewPaused"));
        controller.stop();
        assertEquals("PlatformInterface.triggerAppStop();", lastJavascript());
        controller.restart();
        assertEquals("PlatformInterface.triggerAppRestart();", lastJavascript());
        // A back key press must be passed to the page as triggerBackButton.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("PlatformInterface.triggerBackButton();", lastJavascript());
    }
}
