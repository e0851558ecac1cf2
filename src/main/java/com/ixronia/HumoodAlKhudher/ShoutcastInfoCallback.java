/*
 * Receives Shoutcast stream info and turns it into the track info dialog. It builds the title and
 * a multi-line status block from the stream info, and uses the AudioItem's title and genre. The
 * progress dialog and pending task are cleared first. The dialog is then shown and an analytics
 * event is recorded.
 */
package com.ixronia.HumoodAlKhudher;

// Shows Shoutcast stream info as track info
final class ShoutcastInfoCallback implements StreamInfoListener {

    final Audio58859 activity;
    final AudioItem track;

    ShoutcastInfoCallback(Audio58859 activity, AudioItem item) {
        this.activity = activity;
        track = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        activity.removeDialog(Audio58859.DIALOG_GETTING_TRACK_INFO);
        activity.clearInfoTask();
        // The empty check is by reference against StreamInfo.empty(); a null or empty result shows
        // just the item title with no stream block.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            activity.trackInfoTitle = track.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String lineBreak = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // A non-empty song title goes under the station title after a blank line. For
                // example, a station title and a song title become the station title, two line
                // separators, then the song title.
                activity.trackInfoTitle = track.getTitle() + lineBreak + lineBreak + streamInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = track.getTitle();
            }
            StringBuilder buffer = new StringBuilder();
            // Any status other than 0 is shown as online.
            if (streamInfo.getStatus() != 0) {
                buffer.append(activity.getString(R.string.metadata_status_online)).append(lineBreak);
            } else {
                buffer.append(activity.getString(R.string.metadata_status_offline)).append(lineBreak);
            }
            // Adds four formatted lines: current and unique listeners, peak, maximum and bitrate.
            // Each of the first three ends with a line separator, and the bitrate line has none,
            // so the block has no trailing separator.
            buffer.append(activity.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())
            })).append(lineBreak)
            .append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streamInfo.getPeakListeners())
            })).append(lineBreak)
            .append(activity.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streamInfo.getMaxListeners())
            })).append(lineBreak)
            .append(activity.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streamInfo.getBitrate())
            }));
            activity.trackInfoShoutcast = buffer.toString();
        }
        // Artist, album and year are always blanked, because stream info has none to supply.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = track.getGenre();
        activity.resetTrackInfoScroll();
        // The progress dialog was removed at the start. showingTrackInfo is set before the track info dialog is shown.
        activity.showingTrackInfo = true;
        activity.clearGettingTrackItem();
        activity.showDialog(Audio58859.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
