/*
 * Works with DialogClickListener58859 so that Audio58859's showingTrackInfo flag is cleared
 * however the dialog closes.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class DialogCancelListener58859 implements DialogInterface.OnCancelListener {

    final Audio58859 activity;

    DialogCancelListener58859(Audio58859 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // A cancel by back key or outside touch clears the flag the same way a button click does.
        activity.showingTrackInfo = false;
    }
}
