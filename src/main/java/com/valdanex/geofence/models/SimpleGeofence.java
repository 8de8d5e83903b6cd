package com.valdanex.geofence.models;

import com.google.android.gms.location.Geofence;

/**
 * A geofence as the page sends it, with the direction of its last crossing (0 when none) and the
 * time that direction was set.
 */
public class SimpleGeofence {
    private String id;
    private String name;
    private String latitude;
    private String longitude;
    private int radius;
    private String hrefAcknowledge;
    private String hrefEnter;
    private String hrefExit;
    private int lastCrossingDirection;
    private long lastCrossingTime;

    public SimpleGeofence(String id, String name, String latitude, String longitude, int radius,
                          String hrefAcknowledge, String hrefEnter, String hrefExit) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.hrefAcknowledge = hrefAcknowledge;
        this.hrefEnter = hrefEnter;
        this.hrefExit = hrefExit;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public String getHrefAcknowledge() {
        return hrefAcknowledge;
    }

    /**
     * hrefEnter for an enter transition, hrefExit for an exit, null for any other.
     */
    public String getTransitionHref(int transition) {
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            return hrefEnter;
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            return hrefExit;
        }
        return null;
    }

    public int getLastCrossingDirection() {
        return lastCrossingDirection;
    }

    public void setLastCrossingDirection(int lastCrossingDirection) {
        this.lastCrossingDirection = lastCrossingDirection;
        this.lastCrossingTime = System.currentTimeMillis();
    }

    /**
     * Seconds since the last crossing direction was set, 0 when none has been.
     */
    public Long secondsSinceLastCrossing() {
        if (lastCrossingTime == 0) {
            return 0L;
        }
        return (System.currentTimeMillis() - lastCrossingTime) / 1000;
    }

    public static String transitionToString(int transition) {
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "EXIT";
            case 0:
                return "NONE";
            default:
                return "UNKNOWN(" + transition + ")";
        }
    }
}
