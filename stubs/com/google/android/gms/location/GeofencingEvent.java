/*
 * Stand-in for Google Play services' GeofencingEvent. It reads the crossing from the intent that
 * the location service sends to the PendingIntent given at registration, with these extras:
 * "gms.location.geofence_transition" (int: Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT),
 * "gms.location.geofence_ids" (String[]: request ids of the triggering geofences) and
 * "gms.location.triggering_location" (android.location.Location). A missing transition is an error.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "gms.location.geofence_transition";
    public static final String EXTRA_GEOFENCE_IDS = "gms.location.geofence_ids";
    public static final String EXTRA_LOCATION = "gms.location.triggering_location";

    private final Intent mIntent;

    private GeofencingEvent(Intent intent) {
        mIntent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getGeofenceTransition() == -1;
    }

    public int getGeofenceTransition() {
        return mIntent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<Geofence>();
        String[] ids = mIntent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return geofences;
    }

    public Location getTriggeringLocation() {
        return mIntent.getParcelableExtra(EXTRA_LOCATION);
    }
}
