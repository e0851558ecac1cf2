package com.ixronia.HumoodAlKhudher;

import android.widget.Toast;

// Toast for general errors
final class UnableTrackInfoToast implements Runnable {

    final Audio58859 activity;

    UnableTrackInfoToast(Audio58859 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio58859.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
