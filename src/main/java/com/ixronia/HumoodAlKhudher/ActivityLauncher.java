/*
 * Opens one of this app's screens by class name, resolved against the given activity's package. A
 * class with no matching activity shows a short toast naming the screen's title instead of
 * throwing.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/**
 * Starts a screen of this app by its class name.
 */
public final class ActivityLauncher {
    public static void launch(Activity activity, String className, String title) {
        try {
            activity.startActivity(new Intent().setClassName(activity, className));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.unable_to_open, title), Toast.LENGTH_SHORT).show();
        }
    }
}
