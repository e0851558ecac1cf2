/*
 * Has a single method, so an anonymous class can serve as the callback.
 */
package com.ixronia.HumoodAlKhudher;

/**
 * Gets the tags MetadataTask or UrlTrackInfoTask read, on the main thread.
 */
public interface MediaInfoCallback {
    void onMediaInfo(TrackMetadata metadata);
}
