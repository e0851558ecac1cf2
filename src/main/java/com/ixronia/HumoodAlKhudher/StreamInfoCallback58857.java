/*
 * Turns stream metadata for one item into the activity's info dialog. It closes the progress
 * dialog, fills the activity's shared info fields, records the dialog as showing, shows dialog 2
 * and logs an analytics event. Null or empty metadata falls back to the item's title with no
 * stats.
 */
package com.ixronia.HumoodAlKhudher;

final class StreamInfoCallback58857 implements StreamInfoListener {
	
	private final Audio58856 audio;
	private final AudioItem item;
	StreamInfoCallback58857(Audio58856 a, AudioItem audioItem) {
		audio = a;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo metadata) {
				//cancel the progress display
				audio.removeDialog(3);

				// Cleared together with dialog 3 so the finished request is not picked up again.
				audio.clearGettingItem();

				//show the track info
				//set metadata
				if (metadata != null && metadata != StreamInfo.empty()) {
					//pull strings
					final String lineBreak = System.getProperty("line.separator");

					// The stats text is five lines joined by the system line separator: status,
					// current and unique listeners, peak, max and bitrate, with no trailing
					// separator.
					String stats, online, current, peak, max, bitrate, songTitle;

					songTitle = metadata.getSongTitle();
					// The song title goes below the title after a blank line, e.g. "Title", "",
					// "Song".
					if (songTitle.length() > 0) {
						//show song title
						audio.infoTitle = item.getTitle() + lineBreak + lineBreak + songTitle;
					} else {
						audio.infoTitle = item.getTitle();
					}

					// Any nonzero status reads as online and zero reads as offline.
					online = (metadata.getStatus() != 0) ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline);
					current = audio.getString(R.string.metadata_current_listeners, new Object[]{
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())
					});
					peak = audio.getString(R.string.metadata_peak_listeners, new Object[]{
							Integer.valueOf(metadata.getPeakListeners())
					});
					max = audio.getString(R.string.metadata_max_listeners, new Object[]{
							Integer.valueOf(metadata.getMaxListeners())
					});
					bitrate = audio.getString(R.string.metadata_bitrate, new Object[]{
							Integer.valueOf(metadata.getBitrate())
					});

					stats = online + lineBreak;
					stats += current + lineBreak;
					stats += peak + lineBreak;
					stats += max + lineBreak;
					stats += bitrate;

					audio.infoStreamStats = stats;
				} else {
					audio.infoTitle = item.getTitle();
					audio.infoStreamStats = "";
				}

				// Stream metadata has no artist, album or genre, so these shared fields are
				// blanked and no values from an earlier dialog remain.
				audio.infoArtist = "";
				audio.infoAlbum = "";
				audio.infoGenre = "";
				audio.infoSubtitle = item.getGenre();

				//render and show dialog
				audio.repopulateDialog();
				audio.showingInfoDialog = true;

				audio.clearInfoTask();

				audio.showDialog(2);

				Analytics.trackEvent(
						"Audio",
						"Show Track Info",
						"7.html");
	}
}
