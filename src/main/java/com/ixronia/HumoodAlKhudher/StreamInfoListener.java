/*
 * Single callback that receives a StreamInfo; RemoteTrackInfoTask never passes null.
 */
package com.ixronia.HumoodAlKhudher;

/**
 * Gets the station status RemoteTrackInfoTask read, on the main thread; StreamInfo.empty() when it
 * could not be read.
 */
public interface StreamInfoListener {
    void onStreamInfo(StreamInfo info);
}
