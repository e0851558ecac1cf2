/*
 * Shows the info dialog for an item whose metadata could not be read. It closes the progress
 * dialog, clears the pending task, and fills only the title and subtitle, blanking the other
 * fields.
 */
package com.ixronia.HumoodAlKhudher;

final class TrackInfoErrorRunnable implements Runnable {
	
	private final Audio58856 audio;
	private final AudioItem item;
	TrackInfoErrorRunnable(Audio58856 a, AudioItem audioItem) {
		audio = a;
		item = audioItem;
	}

	@Override
	public final void run() {
			//cancel the progress display
			audio.removeDialog(3);

			audio.clearGettingItem();

			audio.clearInfoTask();

			//show the track info
			audio.infoTitle = item.getTitle();
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
			audio.infoStreamStats = "";
			audio.infoSubtitle = item.getGenre();

			//render and show dialog
			audio.repopulateDialog();
			audio.showingInfoDialog = true;
			audio.showDialog(2);

			// The analytics label marks this as the error path.
			Analytics.trackEvent(
					"Audio",
					"Show Track Info",
					"Error (AssetFileDescriptor)");
	}
}
