package com.ixronia.HumoodAlKhudher;

final class Audio58861ErrorInfoTask
    implements Runnable
{

    Audio58861ErrorInfoTask(Audio58861 owner, AudioItem trackItem)
    {
        audio = owner;
        item = trackItem;
    }

    /**
     * Fallback path that shows the track info dialog with only title and genre, with all other fields empty. It
     * is logged under the error label rather than "MediaMetadata".
     */
    public final void run()
    {
        audio.removeDialog(Audio58861.WAIT_DIALOG_ID);
        Audio58861.refreshTrackInfoState(audio);
        Audio58861.resetTrackInfoScroll(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getGenre();
        Audio58861.updateTrackInfoLayout(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio58861.INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio58861 audio;
    final AudioItem item;
}
