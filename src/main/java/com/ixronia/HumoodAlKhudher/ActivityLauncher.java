package com.ixronia.HumoodAlKhudher;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

/**
 * Starts a screen of this app by its class name.
 */
public final class ActivityLauncher {
    public static void launch(Activity activity, String className, String title) {
        try {
            activity.startActivity(new Intent(activity, Class.forName(className)));
        } catch (ClassNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.unable_to_open, title), Toast.LENGTH_SHORT).show();
        }
    }
}
