/*
 * Callback that shows track details for one item once metadata arrives. It removes dialog 3,
 * releases the info task, fills title, artist, album, year and a genre-based description, then
 * shows dialog 2.
 */
package com.ixronia.HumoodAlKhudher;

final class TrackInfoCallback implements MediaInfoCallback {
	final Audio58860 audio;
	final AudioItem item;
	TrackInfoCallback(Audio58860 owner, AudioItem trackItem) {
		audio = owner;
		item = trackItem;
	}

	@Override
	public final void onMediaInfo(TrackMetadata trackMetadata) {
		audio.removeDialog(3);
		audio.releaseInfoTask();
		audio.infoTitle = item.getTitle();
		// Null metadata blanks artist, album and year instead of failing.
		if (trackMetadata != null) {
			audio.infoArtist = trackMetadata.getArtist();
			audio.infoAlbum = trackMetadata.getAlbum();
			audio.infoYear = trackMetadata.getYear();
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.getGenre();
		audio.logTrackInfo();
		audio.showingTrackInfo = true;
		audio.restoreInfoScrollPosition();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
};
