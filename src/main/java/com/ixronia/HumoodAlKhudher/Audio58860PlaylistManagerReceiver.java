/*
 * Applies the results of Audio58860_PlaylistManager to an Audio58860 screen. A loaded or expanded
 * result takes the manager's current playlist and reapplies the preference repeat mode and play
 * order. It then pushes the playlist to updateServicePlaylist and the list view, and hands it to
 * the bound audio service only if that service had no playlist or the old one. Only the loaded
 * path saves the list and refreshes the seek bar and blink state. A not-loaded result calls
 * expandPlaylist, and an error result may stop the refresh spinner.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Installs playlists that Audio58860_PlaylistManager has loaded or expanded. NOT_LOADED falls back
 * to expanding, and ERROR_EXPANDING hides the spinner.
 */
public class Audio58860PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor. Every branch reads this screen's state and may replace its
     * playlist.
     */
    final Audio58860 activity;

    public Audio58860PlaylistManagerReceiver(Audio58860 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean keepPlaying;
        RepeatMode repeatMode;
        PlayOrder playOrder;
        Playlist newPlaylist;
        if ("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            Playlist servicePlaylist = null;
            if (activity.audioService == null) {
                keepPlaying = false;
            } else {
                servicePlaylist = this.activity.audioService.getPlaylist();
                // Checked before the activity playlist is replaced. It is true when the service
                // has no playlist or holds the old activity playlist. It is false whenever the
                // service is unbound, so the later service calls run only with a bound service.
                keepPlaying = servicePlaylist == null ? true : servicePlaylist.isSamePlaylist(this.activity.playlist);
            }
            // Repeat mode and play order come from the preferences, not from the loaded file.
            repeatMode = this.activity.getRepeatMode();
            playOrder = this.activity.getPlaylistMode();
            // The new playlist comes from the manager's static current playlist, not from the
            // intent, so the manager must have set it before broadcasting. A null result leaves
            // the activity untouched.
            newPlaylist = Audio58860_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                // The playlist field is replaced before updateServicePlaylist, the list refresh
                // and the icons run, so they all see the new list. The icons are redrawn from the
                // same preference values that were just applied.
                this.activity.updateServicePlaylist(this.activity.playlist);

                this.activity.refreshList(this.activity.getListView());
                this.activity.updateShuffleIcon(this.activity.getPlaylistMode());
                this.activity.updateRepeatIcon(this.activity.getRepeatMode());

                // The loaded playlist is saved again right away.
                this.activity.savePlaylist();
                // Example: if the service held the old list or none, keepPlaying is true, so the
                // service is switched to the new list and told to update its state. If the service
                // was on some other playlist, it keeps playing that one.
                if (keepPlaying) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.updateState();
                }

                this.activity.refreshSeekBar();

                // isPlayingPlaylist is checked only after the hand-off, so a paused service that
                // now holds this list restarts the blinking time.
                if (this.activity.audioService != null) {
                    if (this.activity.isPlayingPlaylist()) {
                        if (this.activity.audioService.getState() == PlayerState.Paused) {
                            this.activity.startBlinking();
                        }
                    }
                }
            }
        } else if ("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // No saved playlist could be used, so it is rebuilt from the resource arrays.
            this.activity.expandPlaylist();
        } else if ("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // This uses the same keepPlaying rule as the loaded path. Expansion differs only in
            // that it does not save, refresh the seek bar or restart the blink.
            Playlist servicePlaylist = null;
            if (activity.audioService == null) {
                keepPlaying = false;
            } else {
                servicePlaylist = this.activity.audioService.getPlaylist();
                keepPlaying = servicePlaylist == null ? true : servicePlaylist.isSamePlaylist(this.activity.playlist);
            }
            repeatMode = this.activity.getRepeatMode();
            playOrder = this.activity.getPlaylistMode();
            newPlaylist = Audio58860_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                this.activity.updateServicePlaylist(this.activity.playlist);

                this.activity.refreshList(this.activity.getListView());
                this.activity.updateShuffleIcon(this.activity.getPlaylistMode());
                this.activity.updateRepeatIcon(this.activity.getRepeatMode());
                if (keepPlaying) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.updateState();
                }
            }
            // The spinner is hidden even when the manager returned no playlist.
            this.activity.hideRefreshProgress();
        } else if ("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Without a STATUS extra the error is ignored and the spinner keeps running.
            String status = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS");
            if (status != null) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_EXPANDING: {
                        this.activity.hideRefreshProgress();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
