/*
 * Handles the playlist manager's broadcasts on the main thread by writing straight into the
 * activity's fields and calling its UI helpers. LOADED and EXPANDED share one sequence: check
 * whether the bound service is on the old playlist, read the stored repeat and order settings,
 * swap in the manager's playlist, sync and redraw, then hand the playlist to the service if it was
 * on the old one. LOADED also saves and may restart the blink timer. EXPANDED always hides the
 * refresh spinner. ERROR is only acted on for one status.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the playlist manager's results to the activity. LOADED and EXPANDED install the new
 * playlist; NOT_LOADED falls back to expanding it.
 */
public class Audio58867PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * The receiver holds the activity directly and reads and assigns its fields, such as playlist
     * and audioService, without going through any other object.
     */
    final Audio58867 activity;

    public Audio58867PlaylistManagerReceiver(Audio58867 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it compares against the old
            // playlist. A service without a playlist also counts as playing this playlist.
            boolean playlistIsPlaying = false;
            AudioService service = activity.audioService;
            if (service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(activity.playlist)) {
                    playlistIsPlaying = true;
                }
            }
            // Both settings are read from the activity before the swap, so the new playlist takes
            // the activity's current choices.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            // A null result from the manager leaves the activity's playlist, list and service
            // unchanged.
            Playlist pl = Audio58867_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                activity.playlist = pl;
                // The stored repeat and order preferences are applied before syncing, so they
                // override whatever the file held.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                Audio58867.syncPlaylist(activity, activity.playlist);
                // The list is redrawn only after syncPlaylist, so the rows show the synced
                // playlist.
                activity.refreshList(activity.getListView());
                // The indicators are read back through the activity's getters rather than from the
                // local copies taken earlier.
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // The loaded playlist is saved again right after it is applied.
                activity.savePlaylist();
                if (playlistIsPlaying) {
                    // Reached only when the service was non-null at the check above.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updateState();
                }
                activity.updatePlaybackUi();
                // The service is checked again here because the earlier check was made against the
                // old playlist. The timer is started only when the service is on this playlist and
                // paused.
                if ((activity.audioService != null)
                        && activity.isPlayingThisPlaylist()
                        && (activity.audioService.getState() == PlayerState.Paused)) {
                    if (activity.blinkTimer != null) {
                        activity.blinkTimer.start();
                    }
                }
            }
        }
        else if ("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Asks the activity to expand the playlist. Its outcome comes back later as an
            // EXPANDED or ERROR broadcast.
            activity.expandPlaylist();
        }
        else if ("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Follows the same steps as the LOADED branch, but without saving, the playback UI
            // update or the blink timer.
            boolean playlistIsPlaying = false;
            AudioService service = activity.audioService;
            if (service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(activity.playlist)) {
                    playlistIsPlaying = true;
                }
            }
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist pl = Audio58867_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                activity.playlist = pl;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                Audio58867.syncPlaylist(activity, activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (playlistIsPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updateState();
                }
            }
            // Runs whether or not a playlist was available, so the spinner is hidden even when the
            // manager returns null.
            activity.hideRefreshProgress();
        }
        else if ("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS");
            // A broadcast without a status extra is ignored.
            if (status != null) {
                // The status must name a PlaylistStatus constant. Only ERROR_EXPANDING hides the
                // spinner.
                PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                switch (plStatus) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
