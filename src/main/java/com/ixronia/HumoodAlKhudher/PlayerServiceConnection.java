/*
 * Binds the owner activity to the audio service. On connect it stores the service, refreshes
 * controls, starts blinking when the service is paused, reconciles the activity's playlist with
 * the service's, runs any pending playlist sync and dismisses notifications. On disconnect it only
 * clears serviceConnected.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
	final Audio58861 audio;
	PlayerServiceConnection(Audio58861 owner) {
		audio = owner;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder binder) {
		audio.audioService = (AudioService)((ServiceBinder)binder).getService();
		audio.serviceConnected = true;
		audio.updatePlaybackControls();
		Audio58861.refreshPlaybackUi();
		// If the service is found paused, the time starts blinking on binding.
		if (audio.audioService.getState() == PlayerState.Paused)
			audio.startBlinking();

		if (audio.playlist != null)
			if (audio.audioService != null) {
				Playlist servicePlaylist = audio.audioService.getPlaylist();
				PlaylistAdapter adapter;
				// A non-empty service playlist is adopted only when it is the same playlist,
				// replacing both the activity's copy and the adapter's; a different playlist is
				// left alone. When the service playlist is empty or null, the activity's playlist
				// is pushed to the service.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (audio.playlist.isSamePlaylist(servicePlaylist)) {
						audio.playlist = servicePlaylist;
						audio.audioService.updateState();
						audio.audioService.setAutoResume(Audio58861.getAutoResume());
						Audio58861.getAutoResume();
						adapter = (PlaylistAdapter)audio.getListAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.updateState();
					audio.audioService.setAutoResume(Audio58861.getAutoResume());
				}
				Audio58861.getAutoResume();
				// The pending sync runs only when the activity has a playlist and the service is
				// bound.
				if (audio.playlistSyncPending) {
					audio.trimPlaylistCache();
					audio.syncPlaylist();
				}
			}
		audio.dismissNotifications();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.serviceConnected = false;
	}
};
