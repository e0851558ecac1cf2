/*
 * Shows the track info dialog for an item whose tags could not be read. It drops any earlier
 * dialog and lookup, fills the screen's fields from the item alone, then opens the dialog and logs
 * an analytics event.
 */
package com.ixronia.HumoodAlKhudher;

// Runnable that shows the track info dialog with only the item's own details
final class InfoErrorRunnable implements Runnable {
     final Audio58867 audio;
     final AudioItem item;
     InfoErrorRunnable(Audio58867 audio, AudioItem item) { this.audio = audio; this.item = item; }
     @Override
     public void run() {
          // 3: loading dialog, 2: track info dialog
          audio.removeDialog(Audio58867.DIALOG_GET_TRACK_INFO);
          Audio58867.resetTrackInfoState(audio);
          Audio58867.clearTrackInfoTask(audio);
          // Only the item's title and details are shown. The rest is blanked so nothing from an
          // earlier track lingers.
          audio.trackInfoTitle = item.getTitle();
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
          audio.trackInfoShoutcast = "";
          // The genre stands in as the description, the same text PlaylistAdapter shows under the
          // title.
          audio.trackInfoDescription = item
                    .getGenre();
          Audio58867.resetTrackInfoScroll(audio);
          // Set before the dialog opens so later code treats it as showing.
          audio.showingTrackInfo = true;
          audio.showDialog(Audio58867.DIALOG_TRACK_INFO);
          Analytics.trackEvent("Audio", "Show Track Info",
                    "Error (AssetFileDescriptor)");
     }
}
