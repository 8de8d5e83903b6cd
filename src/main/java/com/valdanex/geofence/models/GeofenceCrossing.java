package com.valdanex.geofence.models;

/**
 * One recorded crossing: which geofence, its transition and when (milliseconds since the epoch).
 */
public class GeofenceCrossing {
    private final String geofenceId;
    private final String name;
    private final int transition;
    private final long time;

    public GeofenceCrossing(String geofenceId, String name, int transition, long time) {
        this.geofenceId = geofenceId;
        this.name = name;
        this.transition = transition;
        this.time = time;
    }
}
