/*
 * Registers itself with the Application as lifecycle callbacks: creation and destruction maintain
 * the list of live activities, while start and stop move the counter that isInForeground() reads.
 * init() must run before anything is tracked, and calling it again unregisters from the previous
 * application and resets the list and the counter.
 */
package com.zennovan.photoalbum.dutil;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app's activities: how many are started (the app is in the foreground while any is)
 * and which are alive, so that all can be finished at once.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * One shared tracker, so every caller reads the same list and counter.
     */
    private static final ActivityTracker instance = new ActivityTracker();

    private final List<Activity> activities = new ArrayList<>();
    private int startedCount = 0;
    private Application application;

    public static ActivityTracker getInstance() {
        return instance;
    }

    public void init(Application app) {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
        application = app;
        activities.clear();
        startedCount = 0;
        app.registerActivityLifecycleCallbacks(this);
    }

    public boolean isInForeground() {
        return startedCount > 0;
    }

    public void finishAllActivities() {
        // Iterates over a copy, so a callback that changes the list cannot break the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // The list is emptied at once, so later destroy callbacks find nothing to remove.
        activities.clear();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count never drops below zero; init() resets it while activities started earlier may
        // still report their stops.
        if (startedCount > 0) {
            startedCount--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
