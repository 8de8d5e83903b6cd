/*
 * Sets up app-wide Google Analytics when the process starts and exposes static helpers that send
 * event, timing, value and exception hits through one shared tracker. onCreate must run first,
 * because it is where the static context and tracker are assigned. The helpers dereference tracker
 * directly and would throw a NullPointerException before then. The tracker's user id is read from
 * secure preferences under "mobile_id", so hits are tied to that id, or to an empty string if none
 * is stored.
 */
package com.valdanex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valdanex.ui.activities.Foreground;
import com.valdanex.util.SecurePreferences;

public class ValdanexApplication extends MultiDexApplication {
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    protected String GOOGLE_ANALYTICS_ID = "UA-00000000-0";
    protected boolean DRY_RUN = false;

    private static Context context;

    private SharedPreferences mPrefs;

    public void onCreate() {
        super.onCreate();
        // Kept in a static field so code without its own Context can reach it through
        // getAppContext.
        ValdanexApplication.context = getApplicationContext();

        // getAppContext already returns a valid context here because the assignment above ran
        // first.
        mPrefs = new SecurePreferences(getAppContext());
        String mobileId = mPrefs.getString("mobile_id", "");

        analytics = GoogleAnalytics.getInstance(this);
        // Queued hits are dispatched in batches every 120 seconds rather than one by one.
        analytics.setLocalDispatchPeriod(120);
        analytics.setDryRun(DRY_RUN);

        tracker = analytics.newTracker(GOOGLE_ANALYTICS_ID);
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        tracker.setScreenName("ValdanexMobileAndroid");
        // "&uid" is the analytics user-id parameter; it is set only here, so a mobile id saved
        // later is not picked up until the next process start.
        tracker.set("&uid", mobileId);
        Foreground.init(this);
    }

    public static GoogleAnalytics analytics() {
        return analytics;
    }

    public static Tracker tracker() {
        return tracker;
    }

    public static void sendGoogleAnalyticsEvent(String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public static void sendGoogleAnalyticsTiming(String category, String name, String label, long value) {
        tracker.send(new HitBuilders.TimingBuilder()
                .setCategory(category)
                .setVariable(name)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    public static void sendGoogleAnalyticsValueEvent(String category, String action, String label, long value) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    public static void sendGoogleAnalyticsException(String description, boolean isFatal) {
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(description)
                .setFatal(isFatal)
                .build());
    }

    private String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Avoids repeating the maker: with manufacturer "abc" and model "abc 5" the result is "Abc 5",
     * while model "Z1" gives "Abc Z1". The prefix check is case-sensitive.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns "" for null or empty input; otherwise uppercases only the first character and leaves
     * the rest as is, so "abc def" becomes "Abc def".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    public static Context getAppContext() {
        return ValdanexApplication.context;
    }

}
