/*
 * Shows the track info dialog with only the item's title, and its genre as description, when its
 * metadata can't be read. Before that it closes the progress dialog and clears the pending item
 * and task.
 */
package com.ixronia.HumoodAlKhudher;

final class ErrorInfoRunnable
        implements Runnable {
    ErrorInfoRunnable(Audio58855 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public void run() {
        this.audio.removeDialog(Audio58855.DIALOG_DOWNLOAD_PROGRESS_ID);
        this.audio.pendingItem = null;
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getGenre();
        // The dialog opens scrolled back to the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio58855.DIALOG_TRACK_INFO_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio58855 audio;
    final AudioItem item;
}
