/*
 * createDialog builds an alert with the app name as title, the about text and an OK button with no
 * listener, so OK only dismisses it; prepareDialog then lets a touch outside the dialog close it.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Dialog 0 of every screen: About.
 */
public final class DialogHelper {
    public static Dialog createDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_text)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    public static void prepareDialog(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(true);
    }
}
