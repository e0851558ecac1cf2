package com.ixronia.HumoodAlKhudher;

/**
 * Fills the info fields from track metadata and swaps the progress dialog for the info dialog.
 */
final class TrackInfoCallback58856 implements MediaInfoCallback {
	
	private final Audio58856 audio;
	private final AudioItem item;
	TrackInfoCallback58856(Audio58856 a, AudioItem audioItem) {
		audio = a;
		item = audioItem;
	}

	@Override
	public final void onMediaInfo(TrackMetadata metadata) {
				//cancel the progress display
				audio.removeDialog(3);

				// Drop gettingItem along with dialog 3 so it is not reused.
				audio.clearGettingItem();

				//show the track info
				audio.infoTitle = item.getTitle();

				//set metadata
				if (metadata != null) {
					audio.infoArtist = metadata.getArtist();
					audio.infoAlbum = metadata.getAlbum();
					audio.infoGenre = metadata.getGenre();
				} else {
					// Null metadata gives blank fields rather than keeping values from the last
					// track.
					audio.infoArtist = "";
					audio.infoAlbum = "";
					audio.infoGenre = "";
				}

				// Cleared so stream stats from an earlier stream item do not appear here.
				audio.infoStreamStats = "";
				audio.infoSubtitle = item.getGenre();

				//render and show dialog
				audio.repopulateDialog();
				// The flag is set before showDialog so the dialog is marked open by the time it
				// appears.
				audio.showingInfoDialog = true;

				audio.clearInfoTask();

				// repopulateDialog ran first, so dialog 2 shows the fields set above.
				audio.showDialog(2);

				Analytics.trackEvent(
						"Audio",
						"Show Track Info",
						"MediaMetadata");
	}
}
