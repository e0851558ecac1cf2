/*
 * Receives tags read from a local media file and shows them in the track info dialog. First it
 * closes the progress dialog and clears the pending item and task.
 */
package com.ixronia.HumoodAlKhudher;

final class MediaMetadataListener
        implements MediaInfoCallback {
    MediaMetadataListener(Audio58855 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMediaInfo(TrackMetadata metadata) {
        this.audio.removeDialog(Audio58855.DIALOG_DOWNLOAD_PROGRESS_ID);
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        // Without metadata, artist, album and year are set to empty strings so no values from an
        // earlier track remain.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.getArtist();
            this.audio.trackInfoAlbum = metadata.getAlbum();
            this.audio.trackInfoYear = metadata.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getGenre();
        // The dialog opens scrolled back to the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoTask = null;
        this.audio.showDialog(Audio58855.DIALOG_TRACK_INFO_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio58855 audio;
    final AudioItem item;
}
