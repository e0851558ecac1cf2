/*
 * Static tracking calls made on create, start, stop and list taps; every body is empty, so screen
 * names and event labels are dropped.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.Activity;

/**
 * Stand-in for the analytics service, which can't be had here: it records nothing.
 */
public final class Analytics {
    public static void initialize(Activity activity) {
    }

    public static void startTracking(Activity activity, String screenName) {
    }

    public static void stopTracking(Activity activity) {
    }

    public static void trackEvent(String category, String action, String label) {
    }
}
