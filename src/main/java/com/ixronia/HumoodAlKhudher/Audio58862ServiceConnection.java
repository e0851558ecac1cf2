/*
 * Finishes setup once the audio service binds: it stores the service, marks it bound, refreshes
 * the seek bar and player state, and syncs a paused state. It then reconciles playlists. If
 * playlistSyncPending is set, it starts seek and progress updates, and onConnectionReady runs
 * last. Disconnecting only clears serviceBound.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio58862ServiceConnection
    implements ServiceConnection
{

    Audio58862ServiceConnection(Audio58862 audio)
    {
        this.audio = audio;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        audio.audioService = (AudioService)((ServiceBinder)binder).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        Audio58862.refreshPlayerState();
        if (audio.audioService.getState() == PlayerState.Paused)
            Audio58862.syncPausedState(audio);
        if (audio.playlist != null && audio.audioService != null)
        {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            // A null or empty service playlist is treated alike: the activity's playlist is pushed
            // to the service. A different non-empty playlist leaves both sides unchanged.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                if (audio.playlist.isSamePlaylist(servicePlaylist))
                {
                    // The activity adopts the service's instance and the adapter is pointed at it,
                    // so both sides share one Playlist object.
                    audio.playlist = servicePlaylist;
                    audio.audioService.updateState();
                    audio.audioService.setAutoResume(Audio58862.getAutoResume());
                    Audio58862.getAutoResume();
                    PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
            } else
            {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.updateState();
                audio.audioService.setAutoResume(Audio58862.getAutoResume());
            }
            Audio58862.getAutoResume();
            if (audio.playlistSyncPending)
            {
                Audio58862.startSeekUpdates(audio);
                Audio58862.startProgressUpdates(audio);
            }
        }
        Audio58862.onConnectionReady(audio);
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        audio.serviceBound = false;
    }

    final Audio58862 audio;
}
