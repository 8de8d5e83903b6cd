/*
 * Stand-in for Google Analytics' Tracker: each hit, with what set() gave the tracker, goes to the
 * log under the tag "GoogleAnalytics" instead of Google's servers.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final Map<String, String> mParams = new TreeMap<String, String>();

    Tracker(String trackingId) {
        mParams.put("&tid", trackingId);
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void set(String key, String value) {
        mParams.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<String, String>(mParams);
        sent.putAll(hit);
        Log.i("GoogleAnalytics", "hit " + sent);
    }
}
