/*
 * Operations on cache entries keyed by the source URI string, from item lookup and per-field
 * setters to status queries and file naming.
 */
package com.ixronia.HumoodAlKhudher;

/**
 * Cache entries keyed by source URI.
 */
public interface AudioCacheStore {
	/**
	 * Returns an item for any URI, even one that has no entry.
	 */
	CacheItem getItem(String fromUri);
	String getCacheFolder();
	void setListener(CacheListener listener);
	void setItemProgress(String fromUri, int progress);
	void setItemStatusProgress(String fromUri, int progress, CacheState state);
	void setItemStatus(String fromUri, CacheState state);
	void setItemPath(String fromUri, String path);
	void setItemComplete(String fromUri, boolean complete);
	boolean containsItem(String fromUri);
	boolean isItemCached(String fromUri);
	CacheState getStatus(String fromUri);
	String getItemPath(String fromUri);
	String getItemName(String fromUri);
	/**
	 * Builds a storage path for a URI; it does not create the file.
	 */
	String generateFileName(String fromUri);
}
