/*
 * Per-screen setup hook called last in onCreate; its body is empty.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.Activity;

/**
 * Stand-in for the last set-up step of every screen's onCreate; nothing here needs it.
 */
public final class ActivityHelper2 {
    public static void initialize(Activity activity) {
    }
}
