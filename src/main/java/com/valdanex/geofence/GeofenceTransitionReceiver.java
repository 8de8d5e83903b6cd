package com.valdanex.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the location service's geofence crossings and sends the enter and exit transitions on.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            Log.e("myValdanexMobile", "Geofencing event with an error");
            return;
        }
        int transition = event.getGeofenceTransition();
        if (GeofenceNetwork.isValidGeofenceTransition(transition)) {
            new GeofenceNetwork(context).sendTransitionNotifications(transition, event.getTriggeringGeofences(), event.getTriggeringLocation());
        }
    }
}
