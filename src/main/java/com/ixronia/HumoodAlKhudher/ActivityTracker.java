/*
 * Static lifecycle hooks that screens call from onCreate, onStart, onStop and onDestroy. Every
 * body is empty, so the calls have no effect and need no particular order.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app-wide activity tracking host, which can't be had here: its lifecycle hooks
 * do nothing.
 */
public final class ActivityTracker {
    /**
     * Takes the root layout but does nothing with it.
     */
    public static void attachToRootView(Activity activity, LinearLayout rootView) {
    }

    public static void onActivityCreated(Activity activity) {
    }

    public static void onActivityRestarted() {
    }

    public static void onActivityStarted(Activity activity) {
    }

    public static void onActivityResumed(Activity activity) {
    }

    public static void onActivityPaused(Activity activity) {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void onActivityDestroyed(Activity activity) {
    }

    public static void onActivityBackPressed(Activity activity) {
    }
}
