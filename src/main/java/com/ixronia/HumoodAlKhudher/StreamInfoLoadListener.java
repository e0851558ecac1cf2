/*
 * Handles the result of a stream-info lookup. It closes the loading dialog, builds the track-info
 * title and a multi-line stream summary, and blanks artist, album and year. It then shows the
 * track info dialog and logs an analytics event.
 */
package com.ixronia.HumoodAlKhudher;

final class StreamInfoLoadListener implements StreamInfoListener {
     final Audio58867 audio;
     final AudioItem item;
     StreamInfoLoadListener(Audio58867 audio, AudioItem item) { this.audio = audio; this.item = item; }
     @Override
     public void onStreamInfo(StreamInfo info) {
          // 3: loading dialog, 2: track info dialog
          audio.removeDialog(Audio58867.DIALOG_GET_TRACK_INFO);
          Audio58867.resetTrackInfoState(audio);

          // The empty test compares by reference, so only the very object StreamInfo.empty()
          // returns counts as empty; null gets the same fallback.
          if (info != null && info != StreamInfo.empty()) {
               final String nl = System.getProperty("line.separator");
               // A non-empty song title goes after a blank line; for example, station Jazz playing
               // Song gives Jazz, blank line, Song.
               if (info.getSongTitle().length() > 0) {
                    audio.trackInfoTitle = item.getTitle() + nl + nl
                              + info.getSongTitle();
               } else {
                    audio.trackInfoTitle = item.getTitle();
               }
               final StringBuilder about = new StringBuilder();
               // Any non-zero status reads as online. The listener, peak, max and bitrate entries
               // follow one per line, with no separator after the last.
               about.append(info.getStatus() != 0 ? audio
                         .getString(R.string.metadata_status_online)
                         : audio.getString(R.string.metadata_status_offline))
                         .append(nl);
               about.append(audio.getString(R.string.metadata_current_listeners,
                         Integer.valueOf(info.getCurrentListeners()),
                         Integer.valueOf(info.getUniqueListeners()))).append(nl);
               about.append(audio.getString(R.string.metadata_peak_listeners,
                         Integer.valueOf(info.getPeakListeners()))).append(nl);
               about.append(audio.getString(R.string.metadata_max_listeners,
                         Integer.valueOf(info.getMaxListeners()))).append(nl);
               about.append(audio.getString(R.string.metadata_bitrate,
                         Integer.valueOf(info.getBitrate())));
               audio.trackInfoShoutcast = about.toString();
          } else {
               audio.trackInfoTitle = item.getTitle();
               audio.trackInfoShoutcast = "";
          }
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
          audio.trackInfoDescription = item
                    .getGenre();
          Audio58867.resetTrackInfoScroll(audio);
          // The reset listeners set this flag back to false when the dialog is cancelled or its
          // button is clicked.
          audio.showingTrackInfo = true;
          Audio58867.clearTrackInfoTask(audio);
          audio.showDialog(Audio58867.DIALOG_TRACK_INFO);
          Analytics.trackEvent("Audio", "Show Track Info",
                    "7.html");
     }
}
