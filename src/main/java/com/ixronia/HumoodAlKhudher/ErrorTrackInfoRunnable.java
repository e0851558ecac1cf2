/*
 * Handles a failed read of the track file by showing the track info dialog built only from the
 * AudioItem. It removes the progress dialog and clears the pending task. The title and genre are
 * taken from the item and the other fields are blanked. It then shows the dialog and records an
 * analytics event.
 */
package com.ixronia.HumoodAlKhudher;

// Error runnable for AssetFileDescriptor failures
final class ErrorTrackInfoRunnable implements Runnable {

    final Audio58859 activity;
    final AudioItem track;

    ErrorTrackInfoRunnable(Audio58859 activity, AudioItem item) {
        this.activity = activity;
        track = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio58859.DIALOG_GETTING_TRACK_INFO);
        activity.clearInfoTask();
        // Here clearGettingTrackItem runs before the fields are filled, whereas the metadata
        // callbacks run it after resetTrackInfoScroll.
        activity.clearGettingTrackItem();
        activity.trackInfoTitle = track.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.getGenre();
        activity.resetTrackInfoScroll();
        // Set before showDialog so the dialog is built while the flag is already true.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio58859.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
