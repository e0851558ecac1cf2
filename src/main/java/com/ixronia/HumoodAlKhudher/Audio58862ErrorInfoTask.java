package com.ixronia.HumoodAlKhudher;

final class Audio58862ErrorInfoTask
    implements Runnable
{

    Audio58862ErrorInfoTask(Audio58862 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback path that shows the track info dialog with only title and genre, with all other fields empty. It
     * is logged under the error label rather than "MediaMetadata".
     */
    public final void run()
    {
        audio.removeDialog(Audio58862.AUDIO_GET_TRACK_INFO_DIALOG_ID);
        Audio58862.refreshTrackInfoState(audio);
        Audio58862.resetTrackInfoScroll(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getGenre();
        Audio58862.updateTrackInfoLayout(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio58862.AUDIO_TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio58862 audio;
    final AudioItem item;
}
