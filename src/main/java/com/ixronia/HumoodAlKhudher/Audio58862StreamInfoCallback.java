/*
 * Fills and shows the track info dialog from stream info for an item, after closing the progress
 * dialog. The title may gain the current song and the Shoutcast text gets a status and listener
 * block. Artist, album and year always stay empty, and the genre comes from the item.
 */
package com.ixronia.HumoodAlKhudher;

final class Audio58862StreamInfoCallback
    implements StreamInfoListener
{

    Audio58862StreamInfoCallback(Audio58862 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes the progress dialog and fills the track info dialog from stream info. Artist, album and year are always empty
     * on this path.
     */
    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        audio.removeDialog(Audio58862.AUDIO_GET_TRACK_INFO_DIALOG_ID);
        Audio58862.refreshTrackInfoState(audio);
        // Null and the StreamInfo.empty() instance, compared by reference, both fall back to the
        // item title and empty Shoutcast text.
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title follows a blank line: item Radio One with song Blue gives
            // Radio One, an empty line, then Blue.
            if (streamInfo.getSongTitle().length() > 0)
                audio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            else
                audio.trackInfoTitle = item.getTitle();
            String status;
            // Any non-zero status counts as online.
            if (streamInfo.getStatus() != 0)
                status = audio.getString(R.string.metadata_status_online);
            else
                status = audio.getString(R.string.metadata_status_offline);
            // Builds five lines joined by the line separator, with none after the last: status,
            // current and unique listeners, peak, maximum and bitrate.
            audio.trackInfoShoutcast = (new StringBuilder()).append(status).append(lineSeparator).append(audio.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())
            })).append(lineSeparator).append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streamInfo.getPeakListeners())
            })).append(lineSeparator).append(audio.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streamInfo.getMaxListeners())
            })).append(lineSeparator).append(audio.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streamInfo.getBitrate())
            })).toString();
        } else
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getGenre();
        Audio58862.updateTrackInfoLayout(audio);
        audio.showingTrackInfo = true;
        Audio58862.resetTrackInfoScroll(audio);
        audio.showDialog(Audio58862.AUDIO_TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }

    final Audio58862 audio;
    final AudioItem item;
}
