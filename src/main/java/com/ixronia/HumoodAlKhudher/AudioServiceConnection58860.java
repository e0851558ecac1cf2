package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Links an Audio58860 activity to the AudioService by writing the activity's audioService,
 * serviceBound and playlist fields directly. On connect it refreshes the seek bar and playback UI,
 * and restores paused controls. It then reconciles playlists: an empty service takes the
 * activity's list, and a matching one is adopted by the activity and its adapter. The pending list
 * and track-info restore runs next, and finishServiceConnect always runs last. Disconnect only
 * lowers serviceBound, so the last audioService reference stays readable.
 */
final class AudioServiceConnection58860 implements ServiceConnection {

    /**
     * The target activity; final and set only in the constructor.
     */
    final Audio58860 activity;

    AudioServiceConnection58860(Audio58860 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // We've bound to AudioService, cast the IBinder and get AudioService instance
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        // This is set before any UI refresh, so code run below sees the service as bound.
        activity.serviceBound = true;

        // Refresh the seek bar
        activity.refreshSeekBar();

        // Update playback UI
        Audio58860.refreshPlaybackUi();

        // Check and handle paused state
        if (activity.audioService.getState() == PlayerState.Paused) {
            // A paused service has its paused controls restored before the playlist is synced.
            activity.startBlinking();
        }

        // Sync playlist and audio state
        if (activity.playlist != null && activity.audioService != null) {
            // Read once; both the emptiness test and the isSamePlaylist comparison below use this
            // same reference.
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            // If service doesn't have a playlist, set it to activity playlist
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // The service takes the activity playlist only when it has none or an empty one.
                // Playback then starts at the saved position.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.updateState();
                activity.audioService.setAutoResume(Audio58860.getAutoResume());
            } else {
                // Sync activity playlist with service playlist if needed
                if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on, the activity, the adapter and the service share the service's
                    // playlist instance.
                    activity.playlist = servicePlaylist;
                    activity.audioService.updateState();
                    activity.audioService.setAutoResume(Audio58860.getAutoResume());
                    Audio58860.getAutoResume();

                    // Update adapter if needed
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    // A null adapter only skips the repoint; the activity already holds the
                    // service's playlist at this point.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }

            Audio58860.getAutoResume();

            // Restore activity state if needed
            if (activity.listNeedsReload) {
                // List position and track info are restored only when listNeedsReload is set and a
                // playlist exists.
                activity.restoreListPosition();
                activity.restoreTrackInfoState();
            }
        }

        // Complete service connection
        activity.finishServiceConnect();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; activity.audioService keeps its last value.
        activity.serviceBound = false;
    }

}
