/*
 * Keeps the locally stored geofence set in step with a new list from the caller and reports it
 * onward. Replacing the set first runs clearGeofences, which snapshots the stored geofences into
 * an in-memory map before emptying the store. Then addGeofence copies each old last crossing
 * direction onto the new geofence with the same id. After that, the geofence service re-registers
 * the set only if it is already running, and GeofenceNetwork sends an acknowledgement for each
 * stored geofence that has an acknowledge href. Recorded crossings are read back separately as
 * JSON.
 */
package com.valdanex.geofence;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.valdanex.geofence.models.GeofenceCrossing;
import com.valdanex.geofence.models.GeofenceCrossingStore;
import com.valdanex.geofence.models.SimpleGeofence;
import com.valdanex.geofence.models.SimpleGeofenceStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Public entry point for storing geofences, acknowledging them and reading recorded crossings.
 */
public class GeofenceManager {

    /**
     * Geofences by id from the last snapshot, used to carry the crossing direction over to a
     * replacement with the same id. The map is not emptied after setGeofences, so old entries stay
     * until the next clear.
     */
    private Map<String, SimpleGeofence> mSimpleGeofenceMap = new HashMap<String, SimpleGeofence>();
    private SimpleGeofenceStore simpleGeofenceStore;
    private GeofenceCrossingStore geofenceCrossingStore;
    private Context mContext;

    public GeofenceManager(Context context) {
        mContext = context;
        simpleGeofenceStore = new SimpleGeofenceStore(mContext);
        geofenceCrossingStore = new GeofenceCrossingStore(mContext);
    }

    public boolean hasGeofences() {
        return simpleGeofenceStore.hasGeofences();
    }

    public void commitAndAcknowledgeGeofences() {
        // -1 marks that no previous count was taken; the count is only written to the debug log.
        commitGeofences(-1);
        acknowledgeGeofences();
    }

    private void acknowledgeGeofences () {
        GeofenceNetwork geofenceNetwork = new GeofenceNetwork(mContext);
        geofenceNetwork.sendGeofenceAcknowledgements();

    }

    /**
     * Replaces the stored geofences with the given list, then commits and acknowledges them.
     */
    public void setGeofences(List<SimpleGeofence> simpleGeofences) {
        // Read before clearing, since the store is empty afterwards.
        int lastLocalGeofenceCount = simpleGeofenceStore.getAll().size();
        clearGeofences();
        for (SimpleGeofence geofence : simpleGeofences) {
            addGeofence(geofence);
        }
        commitGeofences(lastLocalGeofenceCount);
        acknowledgeGeofences();
    }

    /**
     * Adds only one geofence and does not commit to the API just yet
     */
    public void addGeofence(SimpleGeofence simpleGeofence) {
        // Update mSimpleGeofenceMap to include this geofence.
        // If this geofence previously existed, keep its last crossing direction.
        SimpleGeofence matchingGeofence = mSimpleGeofenceMap.get(simpleGeofence.getId());
        // Without this, a re-sent geofence would lose its recorded direction, which
        // sendTransitionNotifications compares each new transition against.
        if (null != matchingGeofence) {
            simpleGeofence.setLastCrossingDirection(matchingGeofence.getLastCrossingDirection());
        }
        mSimpleGeofenceMap.put(simpleGeofence.getId(), simpleGeofence);
        simpleGeofenceStore.setGeofence(simpleGeofence);
    }

    /**
     * Helper method to check if a certain service is running
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service on the device and compares class names, so any running
        // instance of that service class counts.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void commitGeofences(int lastGeofenceCountLocal) {
        Log.d("myValdanexMobile", "commitGeofences: " + lastGeofenceCountLocal + " geofences stored before");
        // When the service is not running, nothing is registered here.
        if (isServiceRunning(GeofenceService.class)) {
            GeofenceService.registerGeofences(mContext);
        }
    }

    public void startGeofenceService() {
        // The guard keeps a second startService call from reaching a service that is already
        // running.
        if (!isServiceRunning(GeofenceService.class)) {
            mContext.startService(new Intent(mContext, GeofenceService.class));
        }
    }

    public void stopGeofenceService() {
        mContext.stopService(new Intent(mContext, GeofenceService.class));
    }

    /**
     * Keeps the stored geofences in memory, then clears the store.
     */
    public void clearGeofences() {
        // The map is rebuilt from the store rather than merged, so only geofences stored right now
        // can pass on their direction.
        mSimpleGeofenceMap.clear();
        List<SimpleGeofence> simpleGeofenceList = simpleGeofenceStore.getAll();
        for (SimpleGeofence geofence : simpleGeofenceList) {
            mSimpleGeofenceMap.put(geofence.getId(), geofence);
        }
        simpleGeofenceStore.clear();
    }

    public String getGeofenceCrossingsAsJSON() {
        List<GeofenceCrossing> crossings = geofenceCrossingStore.getAll();
        Gson gson = new Gson();
        // An empty store serializes to "[]".
        return gson.toJson(crossings);
    }


}
