/*
 * Reads the tags of a remote file on a background thread with MediaMetadataRetriever and delivers
 * them to a MediaInfoCallback on the main thread. doInBackground opens urls[0], fills a
 * MediaInfoBuilder and returns empty metadata on any RuntimeException, and the retriever is
 * released on every path. Cancelling drops the listener, so a result that comes after cancel() is
 * never delivered.
 */
package com.ixronia.HumoodAlKhudher;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote file (execute(url)) and reports them to the listener unless
 * cancelled; TrackMetadata.empty() when they can't be read.
 */
public class UrlTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements InfoLoadTask {
    private MediaInfoCallback listener;

    public UrlTrackInfoTask(MediaInfoCallback listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // No extra headers are sent. A URL that can't be opened surfaces as a runtime
            // exception, which the catch below turns into empty metadata.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new MediaInfoBuilder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            // Errors from release() are swallowed so they can't replace the result already being
            // returned.
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing held
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Both guards must pass, so a task cancelled before delivery reports nothing.
        if (!isCancelled() && listener != null) {
            listener.onMediaInfo(metadata);
        }
    }
}
