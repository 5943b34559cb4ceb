/*
 * Holds one process-wide Application reference and counts the app's activities that are started
 * but not yet stopped. onCreate stores the instance and registers lifecycle callbacks that raise
 * the count on each start and lower it on each stop, and isAppInForeground reads that count.
 */
package com.caldevan.aviamap;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * The app's Application: gives background work the one instance and tells whether any of the
 * app's activities is on screen (started and not yet stopped).
 */
public class MyApplication extends Application {

    /**
     * Null until onCreate has run, so code that calls getInstance earlier gets null.
     */
    private static MyApplication instance = null;
    private int startedActivities = 0;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Only start and stop change the count, so an activity that is paused but still started
        // keeps counting as on screen.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(@NonNull Activity activity) { startedActivities++; }
            @Override public void onActivityStopped(@NonNull Activity activity) { startedActivities--; }
            @Override public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(@NonNull Activity activity) {}
            @Override public void onActivityPaused(@NonNull Activity activity) {}
            @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
            @Override public void onActivityDestroyed(@NonNull Activity activity) {}
        });
    }

    /**
     * Counted on the main thread by the lifecycle callbacks; a rotation stops the old activity only
     * after the new one started, so the count does not drop to 0 in between.
     */
    public boolean isAppInForeground() {
        return startedActivities > 0;
    }
}
