package com.ixronia.HumoodAlKhudher;

// Shows track info read from the media metadata
final class MediaMetadataCallback implements MediaInfoCallback {

    final Audio58859 activity;
    final AudioItem track;

    /**
     * The title and genre always come from the track, never from the metadata.
     */
    MediaMetadataCallback(Audio58859 activity, AudioItem item) {
        this.activity = activity;
        track = item;
    }

    @Override
    public final void onMediaInfo(TrackMetadata metadata) {
        activity.removeDialog(Audio58859.DIALOG_GETTING_TRACK_INFO);
        activity.clearInfoTask();
        activity.trackInfoTitle = track.getTitle();
        // Null metadata sets artist, album and year to empty strings explicitly.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast block is always empty for file metadata.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.getGenre();
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearGettingTrackItem();
        // The progress dialog was removed at the start. The track info dialog is shown only after showingTrackInfo is set.
        activity.showDialog(Audio58859.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
