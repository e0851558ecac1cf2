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
	protected final Object doInBackground(Object params[]) {
		boolean changed;
		// With no playlist or cache service nothing is checked and the result is false.
		if (audio.playlist != null && audio.cacheService != null) {
			boolean storageReadable = StorageUtils.isReadable();
			boolean storageWritable = StorageUtils.isWritable();
			if (audio.audioService != null) {
				// Only a playlist the service is playing can have a playing item.
				boolean isThisPlaying = audio.playlist
						.isSamePlaylist(audio.audioService.getPlaylist());

				//the playing item only counts when the service plays this playlist
				AudioItem playing = isThisPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();

				// Size is read once; the loop stops early once the task is cancelled.
				int size = audio.playlist.size();
				changed = false;

				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = audio.playlist.getItem(i);

					if (item != null) {
						//grab the location of the linked file
						String location = item.getUri();

						//test if the file is playing
						boolean isCurrentTrack = item.matches(playing);

						// Items with no cache entry skip cleanup and are only checked as the
						// playing item.
						if (audio.cacheService.containsItem(location)) {
							CacheItem cacheItem = audio.cacheService.getItem(location);

							//remove the cached file unless storage is readable and it is still needed
							if (cacheItem.isComplete()) {
								boolean needed = (storageReadable) ? audio.needsCache(location) : false;
								if (!needed) {
									audio.cacheService.setItemComplete(location, false);
									changed = true;
								}
							}

							// The state is read from the entry taken before any delete above.
							CacheState cacheState = cacheItem.getState();

							//
							//test for CacheState.QUEUED and writable storage
							//
							if (storageWritable && cacheState == CacheState.QUEUED) {
								// Only remote items are buffered.
								if (item.isRemote()) {
									audio.cacheService.downloadItem(item.getUri(), false, false);
								}
							}

							//an item still marked as playing that no longer plays is stopped
							else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
									&& (!isThisPlaying || !isCurrentTrack)) {
								audio.cacheService.setItemStatus(location, CacheState.STOPPED);
								changed = true;
							}
						}

						// The playing item gets its state from the service; if it is neither
						// playing nor paused its state is left alone.
						if (isThisPlaying && isCurrentTrack) {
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
									changed = true;
								} else {
									audio.cacheService
											.setItemStatus(location,
													CacheState.PLAYING);
									changed = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.cacheService.setItemStatus(location, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				//
				//refresh all items
				//
				int size = audio.playlist.size();
				changed = false;

				for (int i = 0; i < size && !isCancelled(); i++) {

					AudioItem item = audio.playlist.getItem(i);

					if (item != null) {
						//grab the location of the linked file
						String location = item.getUri();

						if (audio.cacheService.containsItem(location)
								&& audio.cacheService.getItem(location).isComplete()) {
							boolean needed = (storageReadable) ? audio.needsCache(location) : false;
							if (!needed) {
								audio.cacheService.setItemComplete(location, false);
								changed = true;
							}
						}
					}
				}
			}
		} else {
			if (audio.playlist != null) {
				AudioCacheService cache = audio.cacheService;
			}
			changed = false;
		}

		return new Boolean(changed);
	}

	@Override
    protected final void onCancelled() { }

	/**
	 * Runs on the UI thread; the adapter is refreshed only if something changed and the task was
	 * not cancelled.
	 */
	@Override
    protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;

		if (!isCancelled() && changed.booleanValue()) {
			//refresh display adapter
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	Audio58856 audio;
}
