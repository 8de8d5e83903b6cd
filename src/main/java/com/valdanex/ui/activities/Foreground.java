package com.valdanex.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether an activity of the app is in the foreground (resumed).
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {
    private static Foreground instance;

    private int resumedActivities;

    public static void init(Application application) {
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static boolean isForeground() {
        return instance != null && instance.resumedActivities > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
