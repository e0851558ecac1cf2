/*
 * Reads tags from an asset file descriptor on a background thread with MediaMetadataRetriever and
 * passes the TrackMetadata to a callback on the main thread. Only the first descriptor given to
 * execute is read. Cancelling drops the callback, and onPostExecute checks both the cancel flag
 * and the callback, so a cancelled task reports nothing.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataTask extends AsyncTask
        implements InfoLoadTask {
    public MetadataTask(MediaInfoCallback listener) {
        this.listener = listener;
    }

    private static TrackMetadata extractMediaInfo(AssetFileDescriptor[] descriptors) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (descriptors[0] != null) {
                try {
                    AssetFileDescriptor descriptor = descriptors[0];
                    retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    // Artist falls back to the album artist tag when the artist tag is absent; any
                    // other missing tag reaches the builder as null.
                    MediaInfoBuilder builder = new MediaInfoBuilder()
                            .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                            .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                    : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                            .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                            .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                            .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                            .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    return builder.build();
                } catch (IllegalArgumentException e) {
                    // Unreadable data is logged and ends in the empty result below instead of
                    // failing the task.
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    // release runs on every path out of the inner try, including the successful
                    // return.
                    retriever.release();
                }
            }
            return TrackMetadata.empty();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Passes checked exceptions (such as one from release()) on unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    protected void onCancelled() {
        this.listener = null;
    }

    protected void onPostExecute(Object result) {
        TrackMetadata metadata = (TrackMetadata) result;
        if ((!isCancelled()) && (this.listener != null))
            this.listener.onMediaInfo(metadata);
    }

    protected Object doInBackground(Object[] params) {
        // Copies the untyped parameters into a typed array; an element that is not an
        // AssetFileDescriptor makes the copy throw.
        return extractMediaInfo(java.util.Arrays.copyOf(params, params.length, AssetFileDescriptor[].class));
    }

    private MediaInfoCallback listener;
}
