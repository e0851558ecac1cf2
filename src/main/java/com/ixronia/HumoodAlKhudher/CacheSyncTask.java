package com.ixronia.HumoodAlKhudher;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * A task to refresh the CacheState of the playlist items.
 * <p/>
 * Updates the cache states from the AudioService playing state, removes cached files
 * that are no longer needed and starts buffering queued items.
 */

final class CacheSyncTask extends AsyncTask {
	
	/**
	 * Runs off the UI thread and returns Boolean true when any cache state or file changed.
	 */
	@Override
	protected final Object doInBackground(Object aobj[]) {
		boolean bModified;
		// With no playlist or cache service nothing is checked and the result is false.
		if (audio.playlist != null && audio.cacheService != null) {
			boolean autoDeleteCache = StorageUtils.isReadable();
			boolean autoBufferNext = StorageUtils.isWritable();
			if (audio.audioService != null) {
				// Only a playlist the service is playing can have a playing item.
				boolean mustCompare = audio.playlist
						.isSamePlaylist(audio.audioService.getPlaylist());

				//the playing item only counts when the service plays this playlist
				AudioItem playing = mustCompare ? audio.audioService.getCurrentItem() : AudioItem.empty();

				// Size is read once; the loop stops early once the task is cancelled.
				int s = audio.playlist.size();
				bModified = false;

				for (int ii = 0; ii < s && !isCancelled(); ii++) {
					AudioItem item = audio.playlist.getItem(ii);

					if (item != null) {
						//grab the location of the linked file
						String location = item.getUri();

						//test if the file is playing
						boolean isPlaying = item.matches(playing);

						// Items with no cache entry skip cleanup and are only checked as the
						// playing item.
						if (audio.cacheService.containsItem(location)) {
							CacheItem ch = audio.cacheService.getItem(location);

							//remove the cached file unless auto delete is on and it is still needed
							if (ch.isComplete()) {
								boolean needIsCached = (autoDeleteCache) ? audio.needsCache(location) : false;
								if (!needIsCached) {
									audio.cacheService.setItemComplete(location, false);
									bModified = true;
								}
							}

							// The state is read from the entry taken before any delete above.
							CacheState cs = ch.getState();

							//
							//test for CacheState.QUEUED and autoBufferNext enabled
							//
							if (autoBufferNext && cs == CacheState.QUEUED) {
								// Only remote items are buffered.
								if (item.isRemote()) {
									audio.cacheService.downloadItem(item.getUri(), false, false);
								}
							}

							//an item still marked as playing that no longer plays is stopped
							else if ((cs == CacheState.PLAYING || cs == CacheState.STREAMING)
									&& (!mustCompare || !isPlaying)) {
								audio.cacheService.setItemStatus(location, CacheState.STOPPED);
								bModified = true;
							}
						}

						// The playing item gets its state from the service; if it is neither
						// playing nor paused its state is left alone.
						if (mustCompare && isPlaying) {
							//
							//figure out cache state of playing item
							//
							if (audio.audioService.isPlaying()) {
								// STREAMING and PLAYING differ only in whether the service is
								// streaming.
								if (audio.audioService
										.isStreaming()) {
									audio.cacheService
											.setItemStatus(location,
													CacheState.STREAMING);
									bModified = true;
								} else {
									audio.cacheService
											.setItemStatus(location,
													CacheState.PLAYING);
									bModified = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.cacheService.setItemStatus(location, CacheState.PAUSED);
								bModified = true;
							}
						}
					}
				}
			} else {
				//
				//refresh all items
				//
				int s = audio.playlist.size();
				bModified = false;

				for (int ii = 0; ii < s && !isCancelled(); ii++) {

					AudioItem item = audio.playlist.getItem(ii);

					if (item != null) {
						//grab the location of the linked file
						String location = item.getUri();

						if (audio.cacheService.containsItem(location)
								&& audio.cacheService.getItem(location).isComplete()) {
							boolean needIsCached = (autoDeleteCache) ? audio.needsCache(location) : false;
							if (!needIsCached) {
								audio.cacheService.setItemComplete(location, false);
								bModified = true;
							}
						}
					}
				}
			}
		} else {
			if (audio.playlist != null) {
				AudioCacheService cache = audio.cacheService;
			}
			bModified = false;
		}

		return new Boolean(bModified);
	}

	@Override
    protected final void onCancelled() { }

	/**
	 * Runs on the UI thread; the adapter is refreshed only if something changed and the task was
	 * not cancelled.
	 */
	@Override
    protected final void onPostExecute(Object result) {
		Boolean bModified = (Boolean) result;

		if (!isCancelled() && bModified.booleanValue()) {
			//refresh display adapter
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	Audio58856 audio;
}
