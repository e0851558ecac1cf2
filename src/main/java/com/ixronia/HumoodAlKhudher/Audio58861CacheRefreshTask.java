/*
 * Background task that brings the cache service's per-item records in line with the playlist and
 * the player, then refreshes the list. doInBackground walks the playlist once. It clears complete
 * flags that storage or isCacheKept no longer back, passes queued items to downloadItem, and sets
 * playing, streaming, paused or stopped status from the audio service. It returns a Boolean
 * telling whether any record changed. onPostExecute runs on the UI thread and calls
 * notifyDataSetChanged on the list adapter only for a true result. The audio field is not set by
 * the constructor and must be assigned before execute.
 */
package com.ixronia.HumoodAlKhudher;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio58861CacheRefreshTask extends AsyncTask
{

    Audio58861CacheRefreshTask()
    {
    }

    // Syncs the cache states of the playlist items with the player; returns whether anything changed
    protected final Object doInBackground(Object params[])
    {
        boolean changed;
        // Without either a playlist or a cache service, no record is touched and false is
        // returned.
        if (audio.playlist != null && audio.audioCacheService != null)
        {
            // Storage state is read once per run so every item is judged by the same state.
            boolean storageReadable = StorageUtils.isReadable();
            boolean storageWritable = StorageUtils.isWritable();
            // Without a bound audio service, only the complete-flag pass in the else branch runs,
            // and no status is changed.
            if (audio.audioService != null)
            {
                // When the service plays another playlist, the status updates below are skipped
                // because each one is gated on samePlaylist.
                boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                AudioItem currentItem;
                if (samePlaylist)
                    currentItem = audio.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int count = audio.playlist.size();
                changed = false;
                // Cancellation is checked before each item, so a cancel stops the walk between
                // items. AsyncTask then calls onCancelled instead of onPostExecute, so no refresh
                // follows.
                for (int index = 0; index < count && !isCancelled(); index++)
                {
                    AudioItem item = audio.playlist.getItem(index);
                    if (item != null)
                    {
                        String path = item.getUri();
                        boolean isCurrent = item.matches(currentItem);
                        if (audio.audioCacheService.containsItem(path))
                        {
                            CacheItem cacheitem = audio.audioCacheService.getItem(path);
                            // A cached flag is cleared unless storage is readable and this path
                            // is one that isCacheKept reports as kept.
                            if (cacheitem.isComplete() && (!storageReadable || !Audio58861.isCacheKept(audio, path)))
                            {
                                audio.audioCacheService.setItemComplete(path, false);
                                changed = true;
                            }
                            CacheState cachestate = cacheitem.getState();
                            // With storage writable, a queued remote item that is not a live
                            // stream is passed to downloadItem; other queued items keep their state.
                            if (storageWritable && cachestate == CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.getType().isLiveStream())
                                    audio.audioCacheService.downloadItem(item.getUri(), false, false);
                            } else
                            if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                // A PLAYING or STREAMING mark on any item that is not the
                                // service's current one is reset. For example, if index 2 is
                                // marked PLAYING and the service has moved to index 3 of the same
                                // playlist, index 2 becomes STOPPED.
                                audio.audioCacheService.setItemStatus(path, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // While playing or paused, the current item's status is written on every
                        // run even if it is unchanged, so changed is true and the list is
                        // refreshed each time. When the service is stopped, neither branch runs.
                        if (samePlaylist && isCurrent)
                            if (audio.audioService.isPlaying())
                            {
                                if (audio.audioService.isStreaming())
                                {
                                    audio.audioCacheService.setItemStatus(path, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    audio.audioCacheService.setItemStatus(path, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if (audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setItemStatus(path, CacheState.PAUSED);
                                changed = true;
                            }
                    }
                }
            } else
            {
                int count = audio.playlist.size();
                changed = false;
                for (int index = 0; index < count && !isCancelled(); index++)
                {
                    AudioItem item = audio.playlist.getItem(index);
                    if (item != null)
                    {
                        String path = item.getUri();
                        if (audio.audioCacheService.containsItem(path) && audio.audioCacheService.getItem(path).isComplete()
                                && (!storageReadable || !Audio58861.isCacheKept(audio, path)))
                        {
                            audio.audioCacheService.setItemComplete(path, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            if (audio.playlist != null)
            {
                AudioCacheService audiocacheservice = audio.audioCacheService;
            }
            changed = false;
        }
        return new Boolean(changed);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object result)
    {
        Boolean changed = (Boolean)result;
        if (!isCancelled() && changed)
        {
            // The adapter may be absent, in which case the change is dropped without a refresh.
            BaseAdapter baseadapter = (BaseAdapter)audio.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    Audio58861 audio;
}
