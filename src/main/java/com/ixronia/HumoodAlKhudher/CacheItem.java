/*
 * A plain holder whose package-private fields are read through its getters. A new instance has an
 * empty path, state NONE, complete false and progress 0.
 */
package com.ixronia.HumoodAlKhudher;

/**
 * A cache entry: local path, state, whether the local copy is complete, and the resume position.
 */
public class CacheItem {
	String path = "";
	CacheState state = CacheState.NONE;
	boolean complete;
	int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	public CacheState getState() {
		return state;
	}

	public boolean isComplete() {
		return complete;
	}
}
