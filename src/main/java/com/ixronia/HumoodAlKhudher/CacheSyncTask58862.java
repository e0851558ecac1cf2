/*
 * Reconciles each playlist item's cache entry with storage and the player on a background thread,
 * then redraws the list on the main thread if anything changed. doInBackground samples storage
 * readability and writability once and walks the playlist, checking isCancelled between items.
 * Through audioCacheService it drops kept flags, starts queued downloads and rewrites playback
 * states. It returns a Boolean that onPostExecute unboxes. The audio field ties the task to the
 * activity's playlist, audioService, audioCacheService and list adapter, which both threads read.
 */
package com.ixronia.HumoodAlKhudher;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Synchronizes the cache states of the playlist items with the playback state in the background
final class CacheSyncTask58862 extends AsyncTask<Object, Object, Object> {
    /**
     * Must be set before execute(), because doInBackground uses it without a null check.
     */
    Audio58862 audio;
    @Override
    protected Object doInBackground(Object... params) {
        // There is nothing to reconcile without a playlist or a bound cache service. FALSE keeps
        // onPostExecute from redrawing the list.
        if (audio.playlist == null || audio.audioCacheService == null) {
            return Boolean.FALSE;
        }
        // Storage is sampled once before the loop, so a change during the walk is only seen on the
        // next run.
        final boolean storageReadable = StorageUtils.isReadable();
        final boolean storageWritable = StorageUtils.isWritable();
        // Fixed before each loop; items are fetched by index and null items are skipped.
        final int size;
        boolean changed = false;
        // With a bound player, stale live states are cleared and the current track's state is set.
        // Without one, only kept flags are updated.
        if (audio.audioService != null) {
            // True when the activity's playlist and the player's pass isSamePlaylist; every
            // playback-state decision below depends on it.
            final boolean isThisPlaying = audio.playlist
                    .isSamePlaylist(audio.audioService.getPlaylist());
            // When another playlist is playing, isCurrentTrack only feeds checks that
            // isThisPlaying already decides.
            final AudioItem currentItem = isThisPlaying ? audio.audioService
                    .getCurrentItem() : AudioItem.empty();
            size = audio.playlist.size();

            // The cancel check runs between items, so a cancelled task stops partway and leaves
            // the remaining entries untouched.
            for (int i = 0; i < size && !isCancelled(); i++) {
                final AudioItem item = audio.playlist.getItem(i);

                if (item != null) {
                    final String url = item.getUri();
                    final boolean isCurrentTrack = item
                            .matches(currentItem);

                    if (audio.audioCacheService.containsItem(url)) {
                        final CacheItem cacheItem = audio.audioCacheService
                                .getItem(url);
                        // A kept flag is dropped unless storage is readable and the item is
                        // protected.
                        if (cacheItem.isComplete()) {

                            // Example: storage readable and isItemProtected true keeps the flag.
                            // Storage unreadable drops it, and isItemProtected is then not even
                            // called because of the short-circuit.
                            final boolean protect = storageReadable
                                    && Audio58862.isItemProtected(audio, url);
                            if (!protect) {
                                audio.audioCacheService.setItemComplete(url, false);
                                changed = true;
                            }
                        }

                        final CacheState cacheState = cacheItem.getState();

                        // QUEUED entries start downloading only with storage writable, and only if
                        // cacheable and not yet downloaded.
                        if (storageWritable
                                && cacheState == CacheState.QUEUED) {
                            // Only remote items not yet cached get a download call; local or
                            // already cached QUEUED items are not touched here.
                            if (item.isRemote() && !audio.audioCacheService.isItemCached(url)) {

                                audio.audioCacheService.downloadItem(item.getUri(), false,
                                        false);
                            }
                        }

                        else if (cacheState == CacheState.PLAYING
                                || cacheState == CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on anything but this playlist's current
                            // track is stale and becomes STOPPED.
                            if (!isThisPlaying || !isCurrentTrack) {
                                // Example: the player is on track 2 of this playlist and track 5
                                // still reads PLAYING, so track 5 becomes STOPPED.
                                audio.audioCacheService.setItemStatus(url,
                                        CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // This sits outside the containsItem() test, so the current track's state is
                    // set whether or not containsItem() returned true.
                    if (isThisPlaying && isCurrentTrack
                            ) {
                        // Playing while still streaming gives STREAMING, otherwise PLAYING. Paused
                        // gives PAUSED. Any other player state leaves the entry alone.
                        if (audio.audioService.isPlaying()) {
                            // Asked only while playing, so a paused item is never marked
                            // STREAMING.
                            final boolean isStreaming = audio.audioService
                                    .isStreaming();
                            if (isStreaming) {
                                audio.audioCacheService.setItemStatus(url,
                                        CacheState.STREAMING);
                                changed = true;
                            } else {
                                audio.audioCacheService.setItemStatus(url,
                                        CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (audio.audioService.isPaused()) {
                            audio.audioCacheService.setItemStatus(url,
                                    CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            // With no player bound, playback states are left as they are and only kept flags are
            // reconciled.
            size = audio.playlist.size();
            for (int i = 0; i < size && !isCancelled(); i++) {
                final AudioItem item = audio.playlist.getItem(i);
                if (item != null) {
                    final String url = item.getUri();
                    if (audio.audioCacheService.containsItem(url)) {
                        final CacheItem cacheItem = audio.audioCacheService
                                .getItem(url);
                        if (cacheItem.isComplete()) {
                            final boolean protect = storageReadable
                                    && Audio58862.isItemProtected(audio, url);
                            if (!protect) {
                                audio.audioCacheService
                                        .setItemComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        // Tells onPostExecute whether any entry changed.
        return new Boolean(changed);
    }

    /**
     * Nothing is undone on cancel. Entries changed before the cancel keep their new state, and
     * AsyncTask skips onPostExecute for a cancelled task.
     */
    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        // doInBackground only returns Boolean values, so this cast and unboxing always succeed.
        final boolean changed = (Boolean) result;
        // Only a real change redraws the rows, which then read the updated cache states.
        if (!isCancelled() && changed) {
            // Assumes the list adapter is a BaseAdapter.
            final BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
