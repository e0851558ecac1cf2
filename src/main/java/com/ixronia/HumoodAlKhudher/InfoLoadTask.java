/*
 * Matches the signature of AsyncTask.cancel and Future.cancel, so such tasks can implement it as
 * they are.
 */
package com.ixronia.HumoodAlKhudher;

/**
 * A running track-info lookup (MetadataTask, UrlTrackInfoTask, RemoteTrackInfoTask): the screens
 * keep it only to cancel it.
 */
public interface InfoLoadTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
