package com.ixronia.HumoodAlKhudher;

final class Audio58861TrackInfoCallback
    implements MediaInfoCallback
{

    Audio58861TrackInfoCallback(Audio58861 owner, AudioItem trackItem)
    {
        audio = owner;
        item = trackItem;
    }

    /**
     * Removes the progress dialog before showing the track info dialog. With null metadata, artist, album and year become
     * empty strings, and title and genre always come from the item.
     */
    @Override
    public final void onMediaInfo(TrackMetadata mediametadata)
    {
        audio.removeDialog(Audio58861.WAIT_DIALOG_ID);
        Audio58861.refreshTrackInfoState(audio);
        audio.trackInfoTitle = item.getTitle();
        if (mediametadata != null)
        {
            audio.trackInfoArtist = mediametadata.getArtist();
            audio.trackInfoAlbum = mediametadata.getAlbum();
            audio.trackInfoYear = mediametadata.getYear();
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getGenre();
        // The layout is rebuilt only after every text field is set. showingTrackInfo is raised
        // before showDialog(Audio58861.INFO_DIALOG_ID) and is cleared by the dialog's cancel and click listeners.
        Audio58861.updateTrackInfoLayout(audio);
        audio.showingTrackInfo = true;
        Audio58861.resetTrackInfoScroll(audio);
        audio.showDialog(Audio58861.INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio58861 audio;
    final AudioItem item;
}
