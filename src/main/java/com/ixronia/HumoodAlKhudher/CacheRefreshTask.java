/*
 * Background task that brings the cache service's per-URL records in line with the playlist, the
 * player and storage, then refreshes the list adapter on the UI thread. doInBackground walks the
 * playlist, clears stale completeness flags, starts queued downloads and rewrites the playing,
 * streaming or paused status. It returns a Boolean, and onPostExecute uses it to decide whether to
 * call notifyDataSetChanged. The audio field must be assigned before execute, because both phases
 * read it.
 */
package com.ixronia.HumoodAlKhudher;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
	/**
	 * Owning activity; read on the worker thread for the playlist and services, and on the UI
	 * thread for the adapter.
	 */
	Audio58860 audio;

	// Brings the cache state of every playlist item in line with the player; returns whether anything changed.
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed;
		if ((audio.playlist != null) && (audio.cacheService != null)) {
			boolean storageReadable = StorageUtils.isReadable();
			boolean storageWritable = StorageUtils.isWritable();
			if (audio.audioService != null) {

				// When the service is playing a different playlist, items are compared with
				// AudioItem.empty() instead of the service's current item.
				boolean playingThisPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				AudioItem currentItem = playingThisPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
				int count = audio.playlist.size();
				changed = false;
				// Cancellation is checked before each item, so a cancelled run stops partway
				// through the list.
				for (int index = 0; index < count && !isCancelled(); index++) {
					AudioItem item = audio.playlist.getItem(index);
					if (item != null) {
						String uri = item.getUri();
						boolean isCurrent = item.matches(currentItem);
						if (audio.cacheService.containsItem(uri)) {
							CacheItem cacheItem = audio.cacheService.getItem(uri);
							// A complete entry is marked incomplete when storage is unreadable or
							// isCached is false for its URL.
							if ((cacheItem.isComplete()) && (
									(!storageReadable) || (!audio.isCached(uri)))) {
								audio.cacheService.setItemComplete(uri, false);
								changed = true;
							}

							CacheState state = cacheItem.getState();
							// A QUEUED entry is handled only when storage is writable, and only
							// remote items are downloaded. Otherwise a PLAYING or STREAMING entry
							// that is not the current item of this playlist becomes STOPPED; for
							// example, an entry still PLAYING while the service plays another
							// playlist is stopped.
							if ((storageWritable) && (state == CacheState.QUEUED)) {
								if (item.isRemote()) {
									audio.cacheService.downloadItem(item.getUri(), false, false);
								}
							}
							else if ((state == CacheState.PLAYING ||
								state == CacheState.STREAMING) && ((!playingThisPlaylist) || (!isCurrent))) {
								audio.cacheService.setItemStatus(uri, CacheState.STOPPED);
								changed = true;
							}
						}

						// The current item's status is written whether or not it has a cache
						// entry, and changed is set each time, so a run during playback or pause
						// always reports a change.
						if (playingThisPlaylist && (isCurrent)) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.cacheService.setItemStatus(uri, CacheState.STREAMING);
									changed = true;
								} else {
									audio.cacheService.setItemStatus(uri, CacheState.PLAYING);
									changed = true;
								}
							}
							else if (audio.audioService.isPaused())
							{
								audio.cacheService.setItemStatus(uri, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// With no bound service only the completeness check runs, and playback status is
				// left untouched.
				int count = audio.playlist.size();
				changed = false;
				for (int index = 0; index < count && !isCancelled(); index++) {
					AudioItem item = audio.playlist.getItem(index);
					if (item != null) {
						String uri = item.getUri();
						if ((audio.cacheService.containsItem(uri))
								&& (audio.cacheService.getItem(uri).isComplete())
								&& ((!storageReadable) || (!audio.isCached(uri)))) {
							audio.cacheService.setItemComplete(uri, false);
							changed = true;
						}
					}
				}
			}
		}
		else {
			if (audio.playlist != null) {
				AudioCacheService service = audio.cacheService;
			}
			changed = false;
		}

		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object object) {
		// The adapter is refreshed only when the run was not cancelled and reported a change; a
		// missing adapter is skipped.
		Boolean changed = (Boolean)object;
		if ((!isCancelled()) && (changed)) {
			BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
};
