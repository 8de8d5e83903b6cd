package com.valdanex.geofence;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.valdanex.geofence.models.SimpleGeofence;
import com.valdanex.geofence.models.SimpleGeofenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * While it runs, the stored geofences are registered with the location service, whose crossings
 * reach GeofenceTransitionReceiver; when it stops they are removed.
 */
public class GeofenceService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerGeofences(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LocationServices.getGeofencingClient(this).removeGeofences(getTransitionPendingIntent(this));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registers the geofences now in the store in place of those registered before.
     */
    static void registerGeofences(Context context) {
        PendingIntent pendingIntent = getTransitionPendingIntent(context);
        GeofencingClient client = LocationServices.getGeofencingClient(context);
        client.removeGeofences(pendingIntent);

        List<Geofence> geofences = new ArrayList<Geofence>();
        for (SimpleGeofence simpleGeofence : new SimpleGeofenceStore(context).getAll()) {
            geofences.add(new Geofence.Builder()
                    .setRequestId(simpleGeofence.getId())
                    .setCircularRegion(Double.parseDouble(simpleGeofence.getLatitude()),
                            Double.parseDouble(simpleGeofence.getLongitude()), simpleGeofence.getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }
        if (!geofences.isEmpty()) {
            client.addGeofences(new GeofencingRequest.Builder().addGeofences(geofences).build(), pendingIntent);
        }
    }

    private static PendingIntent getTransitionPendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceTransitionReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
