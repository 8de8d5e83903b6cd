package com.valdanex.geofence.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The geofences, persisted in app-private preferences as JSON, one entry per geofence id.
 */
public class SimpleGeofenceStore {
    private static final String PREFERENCES_NAME = "simple_geofences";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public SimpleGeofenceStore(Context context) {
        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasGeofences() {
        return !prefs.getAll().isEmpty();
    }

    public List<SimpleGeofence> getAll() {
        List<SimpleGeofence> geofences = new ArrayList<SimpleGeofence>();
        for (Object json : prefs.getAll().values()) {
            geofences.add(gson.fromJson((String) json, SimpleGeofence.class));
        }
        return geofences;
    }

    /**
     * Null when no geofence with that id is stored.
     */
    public SimpleGeofence getGeofence(String id) {
        String json = prefs.getString(id, null);
        return json == null ? null : gson.fromJson(json, SimpleGeofence.class);
    }

    public void setGeofence(SimpleGeofence geofence) {
        prefs.edit().putString(geofence.getId(), gson.toJson(geofence)).commit();
    }

    public void clear() {
        prefs.edit().clear().commit();
    }
}
