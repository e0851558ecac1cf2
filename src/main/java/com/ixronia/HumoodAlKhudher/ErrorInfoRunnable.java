package com.ixronia.HumoodAlKhudher;

final class ErrorInfoRunnable
        implements Runnable {
    ErrorInfoRunnable(Audio58846 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the dialog with only the item's title and details. All tag and stream fields are
     * cleared.
     */
    public void run() {
        this.audio.removeDialog(3);
        Audio58846.access$4400(this.audio);
        Audio58846.access$5100(this.audio);
        this.audio.infoTitle = this.item.getTitle();
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoStream = "";
        this.audio.infoDetails = this.item.getDetails();
        Audio58846.access$4800(this.audio);
        this.audio.infoDialogShown = true;
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio58846 audio;
    final AudioItem item;
}
