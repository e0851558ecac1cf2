package com.ixronia.HumoodAlKhudher;

final class Audio58862TrackInfoCallback
    implements MediaInfoCallback
{

    Audio58862TrackInfoCallback(Audio58862 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Removes the progress dialog before showing the track info dialog. With null metadata, artist, album and year become
     * empty strings, and title and genre always come from the item.
     */
    @Override
    public final void onMediaInfo(TrackMetadata metadata)
    {
        audio.removeDialog(Audio58862.AUDIO_GET_TRACK_INFO_DIALOG_ID);
        Audio58862.refreshTrackInfoState(audio);
        audio.trackInfoTitle = item.getTitle();
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getGenre();
        // The layout is rebuilt only after every text field is set. showingTrackInfo is raised
        // before showDialog(Audio58862.AUDIO_TRACK_INFO_DIALOG_ID) and is cleared by the dialog's cancel and click listeners.
        Audio58862.updateTrackInfoLayout(audio);
        audio.showingTrackInfo = true;
        Audio58862.resetTrackInfoScroll(audio);
        audio.showDialog(Audio58862.AUDIO_TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio58862 audio;
    final AudioItem item;
}
