/*
 * Walks activity.playlist once on a worker thread and compares each track with AudioCacheService
 * and, when one is bound, with the audio service. Cached flags whose files are gone are cleared,
 * and queued downloadable tracks are requested again. Stale PLAYING or STREAMING marks become
 * STOPPED, and the current track gets the player's state. doInBackground returns whether any
 * status was written, and onPostExecute redraws the list adapter only in that case.
 */
package com.ixronia.HumoodAlKhudher;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles the cached flags and play states of activity.playlist with the audio and cache
 * services on a worker thread. The list is refreshed only if something changed.
 */
final class TrackLoadTask extends AsyncTask {

    /**
     * Must be set before execute: there is no constructor, and doInBackground dereferences it at
     * once.
     */
    Audio58855 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        // Only setItemComplete and setItemStatus calls set this. A new download request alone
        // leaves it false, so it triggers no list refresh.
        boolean hasChanges = false;

        // Check if we have valid services and playlist
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Both storage flags are read once per run, so a change made during the pass applies on
            // the next run.
            boolean storageReadable = StorageUtils.isReadable();
            boolean storageWritable = StorageUtils.isWritable();

            // Get service state if available
            if (activity.audioService != null) {
                Playlist currentPlaylist = activity.audioService.getPlaylist();
                // playerActive gates every player-based update; while another playlist plays, the
                // loop only clears flags and resets stale play marks.
                boolean playerActive = activity.playlist.isSamePlaylist(currentPlaylist);
                // When the service plays another playlist, playerActive is false. Every use of
                // isCurrentTrack below is combined with playerActive, so the empty item never
                // decides anything.
                AudioItem currentAudio = playerActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                // Single pass through playlist items
                int size = activity.playlist.size();
                // Cancellation is checked before each item. A cancelled run stops mid-list and
                // keeps the writes it already made.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    // Null entries are skipped, so a playlist with gaps still finishes the pass.
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String path = item.getUri();
                    boolean isCurrentTrack = item.matches(currentAudio);

                    // First check - cache cleanup decisions
                    if (activity.audioCacheService.containsItem(path)) {
                        // Fetched only after containsItem has confirmed the path, so the lookup
                        // targets an existing entry.
                        CacheItem cacheItem = activity.audioCacheService.getItem(path);
                        // A cached flag survives only while storage is readable and the cached file
                        // exists; otherwise it is cleared.
                        if (cacheItem.isComplete() && !(storageReadable && activity.isCached(path))) {
                            // Clearing the flag counts as a change, so the list is redrawn without
                            // the cached mark.
                            activity.audioCacheService.setItemComplete(path, false);
                            hasChanges = true;
                        }

                        // Handle cache state updates
                        CacheState cacheState = cacheItem.getState();
                        // Queued items are re-requested only when they can be downloaded (remote, not
                        // live). Other items stay queued as they are.
                        if (storageWritable && cacheState == CacheState.QUEUED) {
                            if (item.isRemote() && !item.getType().isLiveStream()) {
                                activity.audioCacheService.downloadItem(item.getUri(), false, false);
                            }
                        } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) &&
                                  (!playerActive || !isCurrentTrack)) {
                            // Example: a track marked PLAYING while the service plays another
                            // playlist, or another track of this one, is reset to STOPPED.
                            activity.audioCacheService.setItemStatus(path, CacheState.STOPPED);
                            hasChanges = true;
                        }
                    }

                    // Second check - if this is the current playing item
                    if (playerActive && isCurrentTrack) {
                        // Update cache state based on player state
                        if (activity.audioService.isPlaying()) {
                            // This counts as a change even when the state was already set, so
                            // every run with the current track playing or paused refreshes the
                            // adapter. A player that is neither playing nor paused leaves the
                            // state untouched.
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
                // No audio service - just handle cleanup
                int size = activity.playlist.size();
                // Without an audio service only the cached flags are cleared; play states stay as
                // they are.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String path = item.getUri();
                    // Same flag cleanup as in the branch above, with no player to consult.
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

        // AsyncTask is used raw, so the flag reaches onPostExecute boxed as an Object.
        return new Boolean(hasChanges);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // doInBackground always returns a Boolean, so this cast and unboxing never meet a null.
        boolean hasChanges = (Boolean) result;
        // Nothing is redrawn after a cancelled run or a run with no writes.
        if (!isCancelled() && hasChanges) {
            // The list adapter is cast to BaseAdapter, and a null adapter is skipped.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Left empty, and AsyncTask calls this instead of onPostExecute for a cancelled task, so a
     * cancelled run redraws nothing.
     */
    @Override
    protected final void onCancelled() {
    }

}
