package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection
        implements ServiceConnection {
    AudioServiceConnection(Audio58846 audio) {
        this.audio = audio;
    }

    /**
     * The binder must be a ServiceBinder whose service is an AudioService, or the cast fails.
     */
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.audio.audioService = ((AudioService) ((ServiceBinder) binder).getService());
        this.audio.serviceBound = true;
        this.audio.refreshControls();
        Audio58846.access$3900();
        if (this.audio.audioService.getState() == PlayerState.Paused)
            Audio58846.access$6400(this.audio);
        // An empty or missing service playlist is given this screen's playlist. A matching one
        // replaces the local copy so both share the service's object. A different non-empty one is
        // left untouched.
        if ((this.audio.playlist != null) && (this.audio.audioService != null)) {
            Playlist playlist = this.audio.audioService.getPlaylist();
            if ((playlist == null) || (playlist.size() == 0)) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.preparePlaylist();
                this.audio.audioService.applySettings(Audio58846.access$4600());
            } else if (this.audio.playlist.matches(playlist)) {
                this.audio.playlist = playlist;
                this.audio.audioService.preparePlaylist();
                this.audio.audioService.applySettings(Audio58846.access$4600());
                Audio58846.access$4600();
                PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            Audio58846.access$4600();
            if (this.audio.startOnConnect) {
                Audio58846.access$7200(this.audio);
                Audio58846.access$7300(this.audio);
            }
        }
        Audio58846.access$6700(this.audio);
    }

    /**
     * Only the flag changes. audioService still refers to the last instance.
     */
    public void onServiceDisconnected(ComponentName name) {
        this.audio.serviceBound = false;
    }

    final Audio58846 audio;
}
