/*
 * Holds one process-wide stack of Activity objects behind a lazily created singleton.
 */
package com.elderix.libbase.manage;

import android.app.Activity;

import java.util.Stack;

/**
 * Stack of the app's open activities.
 */
public final class ActivityManager {
    private final Stack<Activity> activityStack = new Stack<>();

    private ActivityManager() {
    }

    /**
     * Holder loads on the first call, so the instance is created once without explicit locking.
     */
    public static ActivityManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Takes the activity off the stack.
     */
    public void popActivity(Activity activity) {
        if (activity != null) {
            // Removes the first equal entry; an activity that is not on the stack leaves it
            // unchanged.
            activityStack.remove(activity);
        }
    }

    private static final class Holder {
        private static final ActivityManager INSTANCE = new ActivityManager();
    }
}
