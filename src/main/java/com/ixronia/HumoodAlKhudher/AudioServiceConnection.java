/*
 * Binds the Audio58855 screen to the playback service. On connect it stores the service and marks
 * it bound, refreshes the seek bar, and starts the blink timer when playback is paused. It then
 * reconciles the screen's playlist with the service's and ends with finishServiceConnect.
 * Disconnect only clears the bound flag.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection
        implements ServiceConnection {
    AudioServiceConnection(Audio58855 audio) {
        this.audio = audio;
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.audio.audioService = ((AudioService) ((ServiceBinder) binder).getService());
        this.audio.serviceBound = true;
        this.audio.updateSeekBar();
        if (this.audio.audioService.getState() == PlayerState.Paused)
            this.audio.blinkTimer.start();
        if ((this.audio.playlist != null) && (this.audio.audioService != null)) {
            Playlist playlist = this.audio.audioService.getPlaylist();
            // A service with no playlist, or an empty one, takes the screen's playlist. A matching
            // one replaces the screen's copy so both share one instance. A different non-empty one
            // is left alone.
            if ((playlist == null) || (playlist.size() == 0)) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.updateState();
                this.audio.audioService.setAutoResume(Audio58855.autoResume);
            } else if (this.audio.playlist.isSamePlaylist(playlist)) {
                this.audio.playlist = playlist;
                this.audio.audioService.updateState();
                this.audio.audioService.setAutoResume(Audio58855.autoResume);
                PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Rebinding comes after the reconciliation so the list shows whichever playlist was
            // kept.
            if (this.audio.restoringPlaylist) {
                this.audio.bindListAdapter(this.audio.getListView());
                this.audio.restoringPlaylist = false;
            }
        }
        this.audio.finishServiceConnect();
    }

    public void onServiceDisconnected(ComponentName name) {
        this.audio.serviceBound = false;
    }

    final Audio58855 audio;
}
