package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio58859 activity;

    TaskCancelListener(Audio58859 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.infoTask != null) {
            // cancel(true) may interrupt the worker thread. With no task nothing runs here, and
            // the progress dialog is not removed.
            activity.infoTask.cancel(true);
            activity.clearGettingTrackItem();
            activity.clearInfoTask();
            activity.removeDialog(Audio58859.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
