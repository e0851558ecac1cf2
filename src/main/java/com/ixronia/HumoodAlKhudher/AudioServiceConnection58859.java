/*
 * Connects an Audio58859 activity to the bound AudioService. On connect it stores the service,
 * marks it bound, refreshes the seek bar and playback UI, and restores paused controls. It then
 * reconciles the activity's playlist with the service's and calls finishServiceConnect. The
 * activity's fields (audioService, isServiceBound, playlist, pendingListRestore) are written
 * directly, so this connection and the activity share that state. The playlist step depends on
 * audioService being assigned first, since every branch calls into it.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection58859 implements ServiceConnection {

    /**
     * The activity whose fields this connection reads and writes; set once by the constructor.
     */
    final Audio58859 activity;

    AudioServiceConnection58859(Audio58859 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast directly to ServiceBinder, which holds only for a service bound in
        // the same process.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.isServiceBound = true;
        activity.updateSeekBar();
        Audio58859.refreshPlaybackUi();
        // getState is read through the reference assigned just above, so the paused controls come
        // back before any playlist work.
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.restorePausedState();
        }
        if (activity.playlist != null && activity.audioService != null) {
            // A null or empty service playlist is replaced by the activity's. Otherwise the
            // service keeps its own.
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // Example: the service holds three items that isSamePlaylist rejects. Neither branch
            // runs, both sides keep their own playlists, the adapter is not repointed, and only
            // the pending restore below can still run.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.updateState();
                activity.audioService.setAutoResume(Audio58859.getAutoResume());
            } else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                // On a match, the activity and the adapter adopt the service's playlist instance,
                // so all three share one object.
                activity.playlist = servicePlaylist;
                activity.audioService.updateState();
                activity.audioService.setAutoResume(Audio58859.getAutoResume());
                Audio58859.getAutoResume();
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            Audio58859.getAutoResume();
            // The restore runs only when a list restore is pending and the activity has a
            // playlist.
            if (activity.pendingListRestore) {
                activity.restoreListPosition();
                activity.restoreTrackInfoState();
            }
        }
        // This runs on every connect, even without a playlist.
        activity.finishServiceConnect();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; activity.audioService keeps its last value.
        activity.isServiceBound = false;
    }

}
