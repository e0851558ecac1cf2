/*
 * Fills Audio58860's track-info fields from the station status read for a live track and opens the
 * info dialog. A real status adds the song title to the title and builds a multi-line Shoutcast
 * summary. A missing or empty status leaves only the track's own title. In both cases artist,
 * album and year are cleared and the description becomes the genre.
 */
package com.ixronia.HumoodAlKhudher;

// Shows Shoutcast stream info as track info
final class ShoutcastInfoCallback58860 implements StreamInfoListener {

    final Audio58860 activity;
    final AudioItem track;

    /**
     * track supplies the title and genre; the Shoutcast data fills Audio58860's info fields.
     */
    ShoutcastInfoCallback58860(Audio58860 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Runs first on every result, so dialog 3 is closed and the task is released even when no
        // status came back.
        activity.removeDialog(3);
        activity.releaseInfoTask();
        // StreamInfo.empty() is checked by identity. It and null both fall to the title-only
        // branch.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");

            // Build title with station name if available
            if (streamInfo.getSongTitle().length() > 0) {
                // Example: title "A" and stream title "B" give "A", two separators, then "B". An
                // empty stream title leaves just "A".
                activity.infoTitle = track.getTitle() + lineBreak + lineBreak + streamInfo.getSongTitle();
            } else {
                activity.infoTitle = track.getTitle();
            }

            // Build shoutcast info
            StringBuilder sb = new StringBuilder();
            // Status line
            if (streamInfo.getStatus() != 0) {
                // Any non-zero status means online.
                sb.append(activity.getString(R.string.metadata_status_online)).append(lineBreak);
            } else {
                sb.append(activity.getString(R.string.metadata_status_offline)).append(lineBreak);
            }

            // Listeners info
            sb.append(activity.getString(R.string.metadata_current_listeners,
                streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners())).append(lineBreak);
            sb.append(activity.getString(R.string.metadata_peak_listeners,
                streamInfo.getPeakListeners())).append(lineBreak);
            sb.append(activity.getString(R.string.metadata_max_listeners,
                streamInfo.getMaxListeners())).append(lineBreak);
            // The bitrate line gets no trailing separator.
            sb.append(activity.getString(R.string.metadata_bitrate,
                streamInfo.getBitrate()));
            activity.infoShoutcast = sb.toString();
        } else {
            // Status could not be read: only the title is set, and the summary is emptied so no
            // text from an earlier track remains.
            activity.infoTitle = track.getTitle();
            activity.infoShoutcast = "";
        }

        // Clear standard metadata fields
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoDescription = track.getGenre();

        activity.logTrackInfo();
        activity.showingTrackInfo = true;
        activity.restoreInfoScrollPosition();
        // Dialog 3 was removed at the start. Dialog 2 is shown only after showingTrackInfo is set.
        activity.showDialog(2);
        // The event label is always the page name, whatever the result.
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
