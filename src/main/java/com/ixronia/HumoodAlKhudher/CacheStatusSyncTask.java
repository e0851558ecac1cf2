/*
 * Runs in the background to bring each playlist item's cache entry in line with storage and the
 * audio service, then refreshes the list on the UI thread. doInBackground walks the activity's
 * playlist once. It clears stale complete flags, starts downloads for queued remote items, and
 * resets or sets play states. It returns a Boolean saying whether anything was changed.
 * onPostExecute uses that Boolean to decide whether the adapter is notified.
 */
package com.ixronia.HumoodAlKhudher;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// CacheStatusSyncTask - checks and fixes cache status of the playlist items
final class CacheStatusSyncTask extends AsyncTask {

    /**
     * Must be assigned before execute(), because doInBackground reads its fields without a null
     * check.
     */
    Audio58859 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean hasChanges = false;
        // If either the playlist or the cache service is null, nothing is touched and false is
        // returned, so the list is not refreshed.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Storage state is read once per run.
            boolean storageReadable = StorageUtils.isReadable();
            // Writability decides only whether queued items may start downloading; readability
            // decides whether a complete flag can be kept.
            boolean storageWritable = StorageUtils.isWritable();
            if (activity.audioService != null) {
                Playlist currentPlaylist = activity.audioService.getPlaylist();
                // When the service plays a different playlist, currentAudio is the empty item, and
                // every current-track branch below also requires playerActive.
                boolean playerActive = activity.playlist.isSamePlaylist(currentPlaylist);
                AudioItem currentAudio = playerActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                // Single pass through playlist items
                int size = activity.playlist.size();
                // Cancellation is checked on each item, so a cancelled run stops mid-pass;
                // AsyncTask then calls onCancelled rather than onPostExecute.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String path = item.getUri();
                    boolean isCurrentTrack = item.matches(currentAudio);

                    // First check - cache cleanup decisions
                    if (activity.audioCacheService.containsItem(path)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(path);

                        // Should we remove this cache?
                        if (cacheItem.isComplete() && !(storageReadable && activity.isCached(path))) {
                            // The flag is cleared unless storage is readable and the item is cached.
                            activity.audioCacheService.setItemComplete(path, false);
                            hasChanges = true;
                        }

                        // Handle cache state updates
                        CacheState cacheState = cacheItem.getState();
                        // A queued entry starts downloading only when storage is writable, the
                        // item is remote and it is not already complete; queued local items are
                        // left queued.
                        if (storageWritable && cacheState == CacheState.QUEUED) {
                            if (item.isRemote() && !cacheItem.isComplete()) {
                                activity.audioCacheService.downloadItem(item.getUri(), false, false);
                            }
                        } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) &&
                                  (!playerActive || !isCurrentTrack)) {
                            activity.audioCacheService.setItemStatus(path, CacheState.STOPPED);
                            hasChanges = true;
                        }
                    }

                    // Second check - if this is the current playing item
                    if (playerActive && isCurrentTrack) {
                        // Update cache state based on player state
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(path, CacheState.STREAMING);
                                hasChanges = true;
                            } else {
                                activity.audioCacheService.setItemStatus(path, CacheState.PLAYING);
                                hasChanges = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(path, CacheState.PAUSED);
                            hasChanges = true;
                        }
                    }
                }
            } else {
                // Without an audio service only the complete-flag check runs; play states are left
                // as they are.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String path = item.getUri();

                    // Should we remove this cache?
                    if (activity.audioCacheService.containsItem(path)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(path);
                        if (cacheItem.isComplete() && !(storageReadable && activity.isCached(path))) {
                            activity.audioCacheService.setItemComplete(path, false);
                            hasChanges = true;
                        }
                    }
                }
            }
        } else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
        }
        return new Boolean(hasChanges);
    }

    @Override
    protected final void onPostExecute(Object result) {
        boolean hasChanges = (Boolean) result;
        if (!isCancelled() && hasChanges) {
            // The list adapter is cast to BaseAdapter, so any other adapter type would throw a
            // ClassCastException here.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}
