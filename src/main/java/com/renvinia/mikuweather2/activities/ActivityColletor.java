/*
 * Keeps a static map from string keys to activities so other code can fetch or finish an activity
 * by key; adding under an existing key replaces the earlier activity.
 */
package com.renvinia.mikuweather2.activities;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class ActivityColletor {
    private static Map<String, Activity> activities = new HashMap<>();

    public static void addActivity(Activity activity, String key) {
        activities.put(key, activity);
    }

    public static void removeActivity(String key) {
        activities.remove(key);
    }

    public static void kill(String key) {
        // Throws NullPointerException when nothing is stored under the key.
        activities.get(key).finish();
    }

    public static Activity getActivity(String key) {
        return activities.get(key);
    }
}
