/*
 * Stand-in for Google Play services' GeofencingClient. The device's location service is not here:
 * registrations are kept in memory for the process, and each change writes the registered request
 * ids to the log under the tag "GeofencingClient".
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GeofencingClient {
    private static final Map<String, PendingIntent> sRegistered = new LinkedHashMap<String, PendingIntent>();

    GeofencingClient() {
    }

    public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (sRegistered) {
            for (Geofence geofence : request.getGeofences()) {
                sRegistered.put(geofence.getRequestId(), pendingIntent);
            }
            Log.i("GeofencingClient", "registered " + sRegistered.keySet());
        }
    }

    public void removeGeofences(PendingIntent pendingIntent) {
        synchronized (sRegistered) {
            Iterator<PendingIntent> registered = sRegistered.values().iterator();
            while (registered.hasNext()) {
                if (registered.next().equals(pendingIntent)) {
                    registered.remove();
                }
            }
            Log.i("GeofencingClient", "registered " + sRegistered.keySet());
        }
    }
}
