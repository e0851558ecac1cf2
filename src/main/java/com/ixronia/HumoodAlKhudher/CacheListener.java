/*
 * A single-method callback keyed by the entry's source URI and its new CacheState.
 */
package com.ixronia.HumoodAlKhudher;

/**
 * Told of each state change of a cache entry.
 */
public interface CacheListener {
	void onStatusChanged(String fromUri, CacheState state);
}
