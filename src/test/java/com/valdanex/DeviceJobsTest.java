/*
 * Robolectric tests that drive the page bridge for device jobs: Wi-Fi scanning and joining,
 * fingerprint authentication, and the date and time picker dialogs. Each test starts the app
 * through the base class and prepares a shadowed system service or a picker fragment. It then
 * calls a bridge method or shows the picker, and checks either the JavaScript last sent to the
 * page or the state of the dialog on screen. The fingerprint tests share two helpers: fingerprint
 * sets hardware presence and one enrolled print on the same shadow, and shownDialog drains the
 * main looper before reading the latest dialog.
 */
package com.valdanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valdanex.picker.DatePickerFragment;
import com.valdanex.picker.TimePickerFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

public class DeviceJobsTest extends AppTestBase {

    /**
     * Builds a scan result carrying only an SSID, which is all the scan test reads; an empty SSID
     * stands for an unnamed network.
     */
    private static ScanResult network(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    @Test
    public void wifiScanCallsBackNamedNetworksAndConnectJoinsOne() {
        startReadyApp();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Of the three results, one has an empty SSID, and the expected callback lists only the
        // two named ones in scan order, so unnamed networks must be dropped rather than sent as
        // empty strings.
        shadowOf(wifi).setScanResults(Arrays.asList(network("Plant-Floor"), network(""), network("Office")));
        bridge().wifiScan("scan");
        assertEquals("PlatformInterface._invokeCallback('scan', '[\"Plant-Floor\",\"Office\"]');", lastJavascript());

        // Joining must store a configuration whose SSID and key are wrapped in double quotes, the
        // form WifiManager uses for text SSIDs and WPA passphrases as opposed to hex values.
        bridge().connectToWifiNetwork("Office", "secret");
        // Index 0 holds only because no network was configured before this join.
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Office\"", joined.SSID);
        assertEquals("\"secret\"", joined.preSharedKey);
    }

    /**
     * Enrolling one fingerprint means availability depends only on the hardware flag passed in;
     * the shadow is returned so a test can later make authentication succeed or fail.
     */
    private ShadowFingerprintManager fingerprint(boolean hardware) {
        ShadowFingerprintManager shadow = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE));
        shadow.setIsHardwareDetected(hardware);
        shadow.setDefaultFingerprints(1);
        return shadow;
    }

    /**
     * Idling first lets dialog work posted to the main looper run, so a dialog just shown or
     * dismissed is seen in its final state.
     */
    private Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void fingerprintAuthenticationReportsSuccessAndCancelStopsIt() {
        startReadyApp();
        ShadowFingerprintManager shadow = fingerprint(true);
        assertTrue(bridge().isFingerprintAuthAvailable());

        bridge().authenticateWithFingerprint("auth");
        assertTrue(shownDialog().isShowing());
        // A success must both call back 'auth' with success true and dismiss the dialog.
        shadow.authenticationSucceeds();
        assertEquals("PlatformInterface._invokeCallback('auth', '{\"success\":true,\"wasIntentionallyCancelled\":false}');", lastJavascript());
        assertFalse(shownDialog().isShowing());

        bridge().authenticateWithFingerprint("stopped");
        bridge().cancelFingerprintAuthentication();
        assertFalse(shownDialog().isShowing());
        // After the cancel, the last JavaScript still names 'auth', so cancelling from the bridge
        // sends no callback for 'stopped'.
        assertTrue(lastJavascript().contains("'auth'"));
    }

    @Test
    public void fingerprintFailureUserCancelAndUnavailable() {
        startReadyApp();
        ShadowFingerprintManager shadow = fingerprint(true);
        bridge().authenticateWithFingerprint("failed");
        shownDialog();
        shadow.authenticationFails();
        assertEquals("PlatformInterface._invokeCallback('failed', '{\"success\":false,\"wasIntentionallyCancelled\":false}');", lastJavascript());

        bridge().authenticateWithFingerprint("cancelled");
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("PlatformInterface._invokeCallback('cancelled', '{\"success\":false,\"wasIntentionallyCancelled\":true}');", lastJavascript());

        // With no hardware, availability is false even though one fingerprint stays enrolled.
        fingerprint(false);
        assertFalse(bridge().isFingerprintAuthAvailable());
    }

    @Test
    public void pickersOpenPresetAndHandTheChoiceToTheListener() {
        startReadyApp();
        // As on a phone's touch screen, so no picker header holds the focus across a rotation.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Slots 0 to 2 take year, month and day and slots 3 and 4 take hour and minute, so the
        // final array shows that both listeners ran and received the preset values.
        final int[] chosen = new int[5];
        DatePickerFragment date = new DatePickerFragment();
        date.setFragmentArguments((view, year, month, day) -> {
            chosen[0] = year;
            chosen[1] = month;
            chosen[2] = day;
        }, 2026, 11, 17);
        date.show(activity.getSupportFragmentManager(), "date");
        shownDialog();
        // Recreating the activity while the dialog shows checks that the picker and its listener
        // survive a configuration change; the dialog read afterwards belongs to the new activity.
        controller.recreate();
        DatePickerDialog dateDialog = (DatePickerDialog) shownDialog();
        assertTrue(dateDialog.isShowing());
        // Confirming without touching the picker hands back the preset date, and month 11 arrives
        // as 11, with no shift applied in between.
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TimePickerFragment time = new TimePickerFragment();
        time.setFragmentArguments((view, hourOfDay, minute) -> {
            chosen[3] = hourOfDay;
            chosen[4] = minute;
        }, 18, 45);
        // controller.get() gives the activity current after the recreate above.
        time.show(controller.get().getSupportFragmentManager(), "time");
        shownDialog();
        controller.recreate();
        TimePickerDialog timeDialog = (TimePickerDialog) shownDialog();
        assertTrue(timeDialog.isShowing());
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("[2026, 11, 17, 18, 45]", Arrays.toString(chosen));
    }
}
