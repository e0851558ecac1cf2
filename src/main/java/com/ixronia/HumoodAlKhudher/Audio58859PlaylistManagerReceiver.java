/*
 * Reacts to results from Audio58859_PlaylistManager. A loaded or expanded list is fetched from the
 * manager's static getter, given the activity's repeat mode and play order, passed to
 * applyPlaylistToService and shown in the list view. A missing saved list triggers expandPlaylist,
 * whose result comes back as an expanded broadcast, so the load and expand paths can run one after
 * the other. The service is handed the new list only when it had none or was holding the
 * activity's previous list.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles playlist manager results for this activity. A loaded or expanded list replaces
 * activity.playlist, takes the stored repeat and shuffle modes, and goes to the service.
 */
public class Audio58859PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Activity whose playlist field this receiver replaces; the same reference is used for every
     * broadcast.
     */
    final Audio58859 activity;

    public Audio58859PlaylistManagerReceiver(Audio58859 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Playlist playlist = null;
        PlayOrder playlistMode;
        String action = intent.getAction();
        // Computed before activity.playlist is replaced, so it tells whether the service held no
        // playlist or the previous one.
        boolean startPlaying =
               activity.audioService != null
               && (activity.audioService.getPlaylist() == null
                   || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

        if ("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            RepeatMode repeatMode = activity.getRepeatMode();
            playlistMode = activity.getPlaylistMode();
            playlist = Audio58859_PlaylistManager.getPlaylist();
            // A null result from the manager leaves activity.playlist, the list view and the
            // service as they were.
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                // applyPlaylistToService runs on every successful load, while setPlaylist below
                // runs only when startPlaying was true.
                activity.applyPlaylistToService(activity.playlist);
                activity.updateListView(activity.getListView());
                // The indicators are refreshed by calling the getters again after the list is set,
                // not from the locals read above.
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // A loaded list is saved again; an expanded one is not saved here.
                activity.savePlaylist();

                // startPlaying is also false when no service is bound, which keeps the
                // audioService calls here from running on null.
                if (startPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updateState();
                }

                // The seek bar is refreshed even when the service was not handed the new list.
                activity.updateSeekBar();
                // If the service is paused on this list, blinkTimer starts as it would on a
                // Paused broadcast.
                if (activity.audioService != null && activity.isPlaybackActive()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    if (activity.blinkTimer != null) {
                        activity.blinkTimer.start();
                    }
                }
            }
        } else if ("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // With no saved playlist, falls back to expanding from the resource arrays.
            activity.expandPlaylist();
        } else if ("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            RepeatMode repeatMode = activity.getRepeatMode();
            playlistMode = activity.getPlaylistMode();
            playlist = Audio58859_PlaylistManager.getPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                activity.applyPlaylistToService(activity.playlist);
                activity.updateListView(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // Unlike the loaded branch, this one refreshes neither the seek bar nor blinkTimer
                // after the service gets the list.
                if (startPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updateState();
                }
            }

            // The spinner is hidden even when no playlist was handed over.
            activity.hideRefreshing();
        } else if ("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            // Nothing to do once the playlist is saved.
        } else if ("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            String statusText =
                    intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS");
            // A missing status extra is ignored, so the refresh spinner stays visible.
            if (statusText != null) {
                // An unknown status name makes valueOf throw. Only ERROR_EXPANDING stops the
                // spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshing();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
