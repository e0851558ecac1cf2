/*
 * Applies the playlist manager's results to an Audio58855 screen. On a loaded or expanded result
 * it takes the playlist from the manager's static holder, reapplies the screen's stored repeat and
 * shuffle modes, and reconciles it with the service's playlist so the service's current track
 * keeps its place. It then rebinds the list, refreshes the indicators and the seek bar, and gives
 * the playlist to the service if the service was on the old one or had none. A not-loaded result
 * makes the activity rebuild the playlist from resources, which comes back later as the expanded
 * result. Errors change the screen only while expanding, by hiding the refresh spinner.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the manager's load, expand, save and error results for this activity's playlist.
 */
public class Audio58855PlaylistManagerReceiver extends android.content.BroadcastReceiver {
    /**
     * The screen whose playlist, service and views every branch reads and replaces.
     */
    final Audio58855 activity;

    public Audio58855PlaylistManagerReceiver(Audio58855 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.ixronia.HumoodAlKhudher.Audio58855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so it tests whether the service was
            // using the old playlist.
            boolean keepPlaying = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            // Read from the screen's settings before the swap, because the loaded playlist brings
            // modes of its own.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getShuffleMode();
            // The manager passes the playlist through this static field, not through the
            // broadcast.
            Playlist newPlaylist = Audio58855_PlaylistManager.getCurrentPlaylist();
            // A null result leaves the playlist, the list and the service as they were.
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                // The stored shuffle and repeat modes override those saved with the loaded
                // playlist.
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);

                // sync the loaded playlist with AudioService, to ensure they are consistent
                int currentIndex = -1;
                // With no service connected there is nothing to reconcile; the playlist is still
                // shown and saved below.
                if (this.activity.audioService != null && this.activity.playlist != null) {
                    boolean syncService = true;
                    Playlist playerPlaylist = this.activity.audioService.getPlaylist();
                    // Only a service that already has a playlist has a current track to carry
                    // over; one with none keeps syncService true and simply receives this
                    // playlist.
                    if (playerPlaylist != null) {
                        Playlist.checkState();
                        // An identical playlist skips the index search and only takes the
                        // service's player state.
                        if (!playerPlaylist.isIdentical(this.activity.playlist)) {
                            if (playerPlaylist.isSamePlaylist(this.activity.playlist)) {
                                currentIndex = playerPlaylist.getCurrentIndex();
                                // The service's index is trusted only if its item is the service's
                                // current item. Otherwise the new playlist is searched by item and
                                // then by source. For example, a track that moved from row 3 to
                                // row 5 is found at 5.
                                boolean needFind = currentIndex == -1;
                                if (!needFind) {
                                    AudioItem activeItem = playerPlaylist.getItem(currentIndex);
                                    needFind = !AudioItem.isSameItem(activeItem, this.activity.audioService.getCurrentItem());
                                }
                                if (needFind) {
                                    // Example: the service's index 2 points at item A but it is
                                    // playing B, so B is looked up in the new playlist by item,
                                    // and by its URI if that fails.
                                    AudioItem currentItem = this.activity.audioService.getCurrentItem();
                                    currentIndex = currentItem != null? this.activity.playlist.indexOf(currentItem): -1;
                                    if (currentIndex == -1) {
                                        // fall back to searching by source
                                        currentIndex = currentItem != null? this.activity.playlist.indexOfUri(currentItem.getUri()): -1;
                                    }
                                }

                                // An index of -1, meaning not found, leaves the playlist's current
                                // index unchanged.
                                if (this.activity.playlist.isValidIndex(currentIndex)) {
                                    // An index found in the service's list but past the end of the
                                    // new one is rejected by isValidIndex, so the new playlist
                                    // keeps its own cursor.
                                    this.activity.playlist.setCurrentIndex(currentIndex);
                                }
                            } else {
                                // the service holds an unrelated playlist, leave it alone
                                syncService = false;
                            }
                        }
                        if (syncService) {
                            // The new playlist takes the service's state, so it reports the same
                            // playing or paused state as the service.
                            this.activity.playlist.setPlayerState(this.activity.audioService.getState());
                        }
                    }
                    // A service with no playlist keeps syncService true and receives this one.
                    if (syncService) {
                        // The service always gets the playlist first and then updateState, the
                        // same pair used wherever this class hands over a playlist.
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.updateState();
                    }
                }

                // show the updated list
                this.activity.bindListAdapter(this.activity.getListView());

                // The indicators are drawn from the stored modes, which now match the playlist's.
                this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());

                // save the loaded playlist
                this.activity.savePlaylist();

                // hand the new playlist to the service if it was using the old one
                if (keepPlaying) {
                    // Example: a service with no playlist, or one on the old list, makes
                    // keepPlaying true, so it gets the new instance; a service on an unrelated
                    // list makes it false and is left alone.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.updateState();
                }

                // Runs after the service may have been given the new playlist, so the bar follows
                // the reconciled state.
                this.activity.updateSeekBar();

                // The ticker is restarted if the service is paused on this playlist.
                if (this.activity.audioService != null && this.activity.isServicePlaying()) {
                    PlayerState playerState = this.activity.audioService.getState();
                    if (playerState == PlayerState.Paused) {
                        if (this.activity.blinkTimer != null) {
                            this.activity.blinkTimer.start();
                        }
                    }
                }
            }
        } else if ("com.ixronia.HumoodAlKhudher.Audio58855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved playlist, it is rebuilt from the resource arrays instead.
            this.activity.expandPlaylist();
        } else if ("com.ixronia.HumoodAlKhudher.Audio58855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // This mirrors the loaded case but does not save, because the expand request already
            // asked the manager to save afterwards.
            boolean keepPlaying = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getShuffleMode();
            // Same static handoff as the loaded branch; the expanded playlist also arrives through
            // the holder, not the broadcast.
            Playlist newPlaylist = Audio58855_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);

                // sync the loaded playlist with AudioService, to ensure they are consistent
                int currentIndex = -1;
                // Reconciliation is the same as in the loaded branch: find the service's current
                // track in the new list, then copy the state and hand the playlist over unless the
                // service's playlist is unrelated.
                if (this.activity.audioService != null && this.activity.playlist != null) {
                    boolean syncService = true;
                    Playlist playerPlaylist = this.activity.audioService.getPlaylist();
                    if (playerPlaylist != null) {
                        Playlist.checkState();
                        // An identical instance skips the search and only copies the player state.
                        if (!playerPlaylist.isIdentical(this.activity.playlist)) {
                            if (playerPlaylist.isSamePlaylist(this.activity.playlist)) {
                                currentIndex = playerPlaylist.getCurrentIndex();
                                boolean needFind = currentIndex == -1;
                                if (!needFind) {
                                    AudioItem activeItem = playerPlaylist.getItem(currentIndex);
                                    needFind = !AudioItem.isSameItem(activeItem, this.activity.audioService.getCurrentItem());
                                }
                                if (needFind) {
                                    AudioItem currentItem = this.activity.audioService.getCurrentItem();
                                    currentIndex = currentItem != null? this.activity.playlist.indexOf(currentItem): -1;
                                    if (currentIndex == -1) {
                                        // fall back to searching by source
                                        currentIndex = currentItem != null? this.activity.playlist.indexOfUri(currentItem.getUri()): -1;
                                    }
                                }

                                if (this.activity.playlist.isValidIndex(currentIndex)) {
                                    this.activity.playlist.setCurrentIndex(currentIndex);
                                }
                            } else {
                                // the service holds an unrelated playlist, leave it alone
                                syncService = false;
                            }
                        }
                        if (syncService) {
                            // The state is copied only when the service is not on an unrelated
                            // playlist.
                            this.activity.playlist.setPlayerState(this.activity.audioService.getState());
                        }
                    }
                    if (syncService) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.updateState();
                    }
                }

                // show the updated list
                this.activity.bindListAdapter(this.activity.getListView());

                this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());

                // hand the new playlist to the service if it was using the old one
                if (keepPlaying) {
                    // keepPlaying was computed against the playlist held before the expand, so a
                    // service on that list moves to the new one.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.updateState();
                }
            }
            // The spinner is hidden even when no playlist came back.
            this.activity.hideRefreshProgress();
        } else if ("com.ixronia.HumoodAlKhudher.Audio58855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // nothing to do once the playlist is saved
        } else if ("com.ixronia.HumoodAlKhudher.Audio58855.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS");
            // A missing status is ignored.
            if (statusName != null) {
                // Only ERROR_EXPANDING changes anything, by hiding the spinner. valueOf throws for
                // an unknown status name.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        this.activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
