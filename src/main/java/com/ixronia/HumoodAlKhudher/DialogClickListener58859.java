/*
 * Clears Audio58859's showingTrackInfo flag when any dialog button is pressed; cancels are handled
 * by DialogCancelListener58859.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class DialogClickListener58859 implements DialogInterface.OnClickListener {

    final Audio58859 activity;

    DialogClickListener58859(Audio58859 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every button clears the flag; which is ignored.
        activity.showingTrackInfo = false;
    }
}
