/*
 * Runnable that, when no metadata was obtained, closes dialog 3, releases the task and restores
 * scroll. It then shows dialog 2 with only the item title and genre, blanking every other field.
 */
package com.ixronia.HumoodAlKhudher;

final class TrackInfoErrorTask implements Runnable {
	final Audio58860 audio;
	final AudioItem item;
	TrackInfoErrorTask(Audio58860 owner, AudioItem trackItem) {
		audio = owner;
		item = trackItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.releaseInfoTask();
		audio.restoreInfoScrollPosition();
		audio.infoTitle = item.getTitle();
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.getGenre();
		audio.logTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
