package com.ixronia.HumoodAlKhudher;

/**
 * Shows the info dialog for a local item, using tag data received through MediaInfoCallback.
 */
final class MediaMetadataListener
        implements MediaInfoCallback {
    MediaMetadataListener(Audio58846 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMediaInfo(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        Audio58846.access$4400(this.audio);
        this.audio.infoTitle = this.item.getTitle();
        // Null metadata clears artist, album and year rather than keeping a previous track's
        // values.
        if (metadata != null) {
            this.audio.infoArtist = metadata.getArtist();
            this.audio.infoAlbum = metadata.getAlbum();
            this.audio.infoYear = metadata.getYear();
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // Local items carry no stream info, so this field is cleared.
        this.audio.infoStream = "";
        this.audio.infoDetails = this.item.getDetails();
        Audio58846.access$4800(this.audio);
        this.audio.infoDialogShown = true;
        Audio58846.access$5100(this.audio);
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio58846 audio;
    final AudioItem item;
}
