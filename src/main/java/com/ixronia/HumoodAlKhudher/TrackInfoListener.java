/*
 * Receives stream status for an item and shows it in the track info dialog. The title gains the
 * current song when one is reported. A multi-line block lists online state, listener counts and
 * bitrate, while artist, album and year are always blank.
 */
package com.ixronia.HumoodAlKhudher;

final class TrackInfoListener
        implements StreamInfoListener {
    TrackInfoListener(Audio58855 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamInfo info) {
        String separator;
        this.audio.removeDialog(Audio58855.DIALOG_DOWNLOAD_PROGRESS_ID);
        this.audio.pendingItem = null;
        // Only null or the exact StreamInfo.empty() instance takes the plain-title path, because
        // the check compares references.
        if ((info == null) || (info == StreamInfo.empty())) {
            this.audio.trackInfoTitle = this.item.getTitle();
            this.audio.trackInfoShoutcast = "";
        } else {
            separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // With a line separator of \n, title Radio and song Live Set give Radio\n\nLive
                // Set, with the song set off by a blank line.
                this.audio.trackInfoTitle = (this.item.getTitle() + separator + separator + info.getSongTitle());
            } else
                this.audio.trackInfoTitle = this.item.getTitle();
            // A non-zero status reads as online. Each following line fills one format string, the
            // first with the current and unique listener counts.
            this.audio.trackInfoShoutcast = ((info.getStatus() != 0 ? this.audio.getString(R.string.metadata_status_online) : this.audio.getString(R.string.metadata_status_offline)) + separator + this.audio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())}) + separator + this.audio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.getPeakListeners())}) + separator + this.audio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.getMaxListeners())}) + separator + this.audio.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.getBitrate())}));
        }
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDescription = this.item.getGenre();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoTask = null;
        this.audio.showDialog(Audio58855.DIALOG_TRACK_INFO_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }

    final Audio58855 audio;
    final AudioItem item;
}
