/*
 * Works in the background through each playlist item the cache service holds and corrects its
 * cache record. A complete flag is cleared unless storage is readable and the file is cached.
 * Queued remote items that are not live streams start downloading, and stale PLAYING or STREAMING
 * marks become STOPPED. With a bound audio service, the current track of a matching playlist is
 * then marked by its playback state. The adapter is redrawn only when something changed.
 */
package com.ixronia.HumoodAlKhudher;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Synchronizes the cache states of the playlist items with the playback state in the background
final class TrackInfoCacheSyncTask extends AsyncTask<Object, Object, Object> {
    /**
     * The caller must set this before execute, because doInBackground dereferences it without a
     * check.
     */
    Audio58867 audio;
    @Override
    protected Object doInBackground(Object... params) {
        // Without a playlist or a cache service there is nothing to sync, and FALSE leaves the
        // adapter alone.
        if (audio.playlist == null || audio.audioCacheService == null) {
            return Boolean.FALSE;
        }

        // Storage state is read once per run, so every item is judged against the same snapshot.
        final boolean storageReadable = StorageUtils.isReadable();
        final boolean storageWritable = StorageUtils.isWritable();
        final int size;
        boolean changed = false;

        if (audio.audioService != null) {
            final boolean isThisPlaying = audio.playlist
                    .isSamePlaylist(audio.audioService.getPlaylist());
            // When the service plays another playlist, the current item is AudioItem.empty(). In
            // that case isThisPlaying is false, which also blocks the status marking below.
            final AudioItem currentItem = isThisPlaying ? audio.audioService
                    .getCurrentItem() : AudioItem.empty();
            size = audio.playlist.size();

            // isCancelled is checked before each item, so a cancel stops the scan, and changes
            // already made stay.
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
                        // cached.
                        if (cacheItem.isComplete()) {


                            final boolean protect = storageReadable
                                    && audio.isCached(url);
                            if (!protect) {
                                audio.audioCacheService.setItemComplete(url, false);
                                changed = true;
                            }
                        }

                        final CacheState cacheState = cacheItem.getState();

                        // QUEUED entries download only on writable storage, and only if cacheable
                        // and not yet downloaded.
                        if (storageWritable
                                && cacheState == CacheState.QUEUED) {
                            // A queued local or live-stream item stays QUEUED; only remote,
                            // non-live items are downloaded.
                            if (item.isRemote() && !item.getType().isLiveStream()) {

                                audio.audioCacheService.downloadItem(item.getUri(), false,
                                        false);
                            }
                        }

                        else if (cacheState == CacheState.PLAYING
                                || cacheState == CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark becomes STOPPED unless the item is the
                            // current track of this playlist; for example, with B playing, a stale
                            // PLAYING on A becomes STOPPED.
                            if (!isThisPlaying || !isCurrentTrack) {
                                audio.audioCacheService.setItemStatus(url,
                                        CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The status is applied after the cleanup, so the current track ends up
                    // STREAMING, PLAYING or PAUSED even if it was just stopped. The call is made
                    // even for a URL the cache service does not contain, and a service that is
                    // neither playing nor paused changes nothing.
                    if (isThisPlaying && isCurrentTrack) {
                        if (audio.audioService.isPlaying()) {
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
            // Without the audio service only the complete-flag check runs, and playback states are
            // not touched.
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
                                    && audio.isCached(url);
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
        return Boolean.valueOf(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        // doInBackground returns a Boolean on every path, so this cast holds.
        final boolean changed = ((Boolean) result).booleanValue();
        if (!isCancelled() && changed) {
            final BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
