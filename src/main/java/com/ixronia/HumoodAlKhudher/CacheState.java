/*
 * NONE is the default for a new CacheItem. CacheSyncTask58862 writes STOPPED, STREAMING, PLAYING
 * and PAUSED.
 */
package com.ixronia.HumoodAlKhudher;

/**
 * State of a cache entry, for downloads and playback.
 */
public enum CacheState {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
