/*
 * Handles the result of a metadata lookup. It closes the loading dialog and fills the activity's
 * track-info fields from the item and the returned metadata. It then clears the running task,
 * shows the track info dialog and logs an analytics event.
 */
package com.ixronia.HumoodAlKhudher;

// Fills in the track info dialog from the media metadata
final class MediaMetadataLoadListener implements MediaInfoCallback {
     final Audio58867 audio;
     final AudioItem item;
     MediaMetadataLoadListener(Audio58867 audio, AudioItem item) { this.audio = audio; this.item = item; }
     @Override
     public void onMediaInfo(TrackMetadata meta) {
          // 3: loading dialog, 2: track info dialog
          audio.removeDialog(Audio58867.DIALOG_GET_TRACK_INFO);
          Audio58867.resetTrackInfoState(audio);
          audio.trackInfoTitle = item.getTitle();
          // A null result still opens the dialog, with artist, album and year blank rather than
          // null.
          if (meta != null) {
               audio.trackInfoArtist = meta.getArtist();
               audio.trackInfoAlbum = meta.getAlbum();
               audio.trackInfoYear = meta.getYear();
          } else {
               audio.trackInfoArtist = "";
               audio.trackInfoAlbum = "";
               audio.trackInfoYear = "";
          }
          // This path never has stream details, and the item's genre serves as the description.
          audio.trackInfoShoutcast = "";
          audio.trackInfoDescription = item
                    .getGenre();
          Audio58867.resetTrackInfoScroll(audio);
          audio.showingTrackInfo = true;
          Audio58867.clearTrackInfoTask(audio);
          audio.showDialog(Audio58867.DIALOG_TRACK_INFO);
          Analytics.trackEvent("Audio", "Show Track Info",
                    "MediaMetadata");
     }
}
