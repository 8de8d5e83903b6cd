package com.valdanex.geofence.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorded geofence crossings, oldest first, persisted in app-private preferences as JSON.
 */
public class GeofenceCrossingStore {
    private static final String PREFERENCES_NAME = "geofence_crossings";
    private static final String KEY_CROSSINGS = "crossings";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public GeofenceCrossingStore(Context context) {
        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public List<GeofenceCrossing> getAll() {
        String json = prefs.getString(KEY_CROSSINGS, null);
        if (json == null) {
            return new ArrayList<GeofenceCrossing>();
        }
        return gson.fromJson(json, new TypeToken<List<GeofenceCrossing>>(){}.getType());
    }

    public void addCrossing(int transition, SimpleGeofence geofence) {
        synchronized (GeofenceCrossingStore.class) {
            List<GeofenceCrossing> crossings = getAll();
            crossings.add(new GeofenceCrossing(geofence.getId(), geofence.getName(), transition, System.currentTimeMillis()));
            prefs.edit().putString(KEY_CROSSINGS, gson.toJson(crossings)).commit();
        }
    }
}
