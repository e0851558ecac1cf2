/*
 * Fills the owner's track-info fields from stream metadata and shows the info dialog, after first
 * removing the wait dialog. A null or empty StreamInfo leaves just the item title and a blank
 * stream block. Real data appends the song title and builds an online or offline status plus a
 * listener summary. Artist, album and year are always cleared, and the genre becomes the
 * description before the layout is updated and the dialog is shown.
 */
package com.ixronia.HumoodAlKhudher;

final class StreamInfoCallback implements StreamInfoListener {
	final Audio58861 audio;
	final AudioItem item;
	StreamInfoCallback(Audio58861 owner, AudioItem trackItem) {
		audio = owner;
		item = trackItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		audio.removeDialog(Audio58861.WAIT_DIALOG_ID);
		Audio58861.refreshTrackInfoState(audio);
		// The empty case is detected by reference comparison with StreamInfo.empty().
		if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio X" with song title "Track" gives "Radio X", a blank line,
			// then "Track".
			if (streamInfo.getSongTitle().length() > 0) {
				audio.trackInfoTitle = (item.getTitle() + lineSeparator + lineSeparator + streamInfo.getSongTitle());
			} else {
				audio.trackInfoTitle = item.getTitle();
			}
			String status = "";
			// Any nonzero status is shown as online and only 0 as offline; each following line is
			// a formatted resource holding listener counts or the bitrate.
			if (streamInfo.getStatus() != 0) {
				status = audio.getString(R.string.metadata_status_online);
			} else {
				status = audio.getString(R.string.metadata_status_offline);
			}
			audio.trackInfoShoutcast = (status +
					lineSeparator + audio.getString(R.string.metadata_current_listeners, new Object[] {
							Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())
					}) +
					lineSeparator + audio.getString(R.string.metadata_peak_listeners, new Object[] {
							Integer.valueOf(streamInfo.getPeakListeners())
							}) +
					lineSeparator + audio.getString(R.string.metadata_max_listeners, new Object[] {
							Integer.valueOf(streamInfo.getMaxListeners())
							}) +
					lineSeparator + audio.getString(R.string.metadata_bitrate, new Object[] {
							Integer.valueOf(streamInfo.getBitrate())
	}));
		}
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getGenre();
		Audio58861.updateTrackInfoLayout(audio);
		audio.showingTrackInfo = true;
		Audio58861.resetTrackInfoScroll(audio);
		audio.showDialog(Audio58861.INFO_DIALOG_ID);
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
