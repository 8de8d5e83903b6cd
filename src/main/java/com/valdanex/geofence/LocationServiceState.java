/*
 * Takes a snapshot, at construction, of whether the GPS and network location providers are on and
 * whether the device location mode is high accuracy; later settings changes are not reflected.
 */
package com.valdanex.geofence;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

public class LocationServiceState {
    public boolean gpsEnabled;
    public boolean networkEnabled;
    public boolean highAccuracyEnabled;

    public LocationServiceState(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        try {
            // The mode setting is read as an integer and compared for equality, so battery-saving
            // or device-only modes give false.
            highAccuracyEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } catch (Settings.SettingNotFoundException e) {
            Log.w("myValdanexMobile", "The current Android version does not support the 'High Accuracy' Location Mode. Ignoring; quality may suffer.");
            // When the setting cannot be read, high accuracy is assumed to be on rather than
            // reported as off.
            highAccuracyEnabled = true;
        }
    }
}
