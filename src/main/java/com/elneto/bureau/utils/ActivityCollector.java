/*
 * Keeps one process-wide list of activities, guarded by the class lock through its synchronized
 * methods, so that all of them can be finished at once.
 */
package com.elneto.bureau.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The live activities, so that logout or leaving the app can close them all.
 */
public final class ActivityCollector {

    private static final List<Activity> activities = new ArrayList<Activity>();

    private ActivityCollector() {
    }

    public static synchronized void addActivity(Activity activity) {
        // The contains check keeps an activity from being listed twice when it is added again.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static synchronized void finishAll() {
        // Loops over a copy, so removals made while activities finish cannot disturb the
        // iteration.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared afterwards, so the finished activities are no longer listed.
        activities.clear();
    }
}
