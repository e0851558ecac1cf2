package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * AudioServiceConnection.
 * <p/>
 * ServiceConnection implementation class. Stores the bound AudioService and syncs the
 * playlist between the activity and the service once connected.
 */

final class AudioServiceConnection58857 implements ServiceConnection {
	
	/**
	 * The activity whose fields this connection fills in when the service binds or drops.
	 */
	private final Audio58856 audio;
	AudioServiceConnection58857(Audio58856 a) {
		audio = a;
	}
	
	//store the AudioService instance
	@Override
	public final void onServiceConnected(ComponentName className,
	IBinder service) {
		// Assign the service before setting the flag and calling onServiceBound, so code run from
		// those calls can already use it.
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceBound = true;

		audio.onServiceBound();

		Audio58856.updateControls();

		// Restores the paused UI only for Paused; other states are left to updateControls.
		if (audio.audioService.getState() == PlayerState.Paused) {
			audio.resumeUI();
		}

		// Playlist sync runs only when the activity already holds a playlist; otherwise only
		// reloadInfo runs.
		if (audio.playlist != null && audio.audioService != null) {

			//get both lists
			Playlist fromService = audio.audioService.getPlaylist();

			// A null or empty service playlist counts as none, so ours is pushed and the service
			// starts fresh from it.
			if (fromService == null || fromService.size() == 0) {

				//the service has no playlist yet, hand it ours
				audio.audioService.setPlaylist(audio.playlist);

				// Reset after the playlist swap so the service does not keep a position from the
				// old list.
				audio.audioService.updateState();

				audio.audioService.setAutoResume(Audio58856.getAutoResume());
			} else {
				//take over the service's instance of our playlist
				if (audio.playlist.isSamePlaylist(fromService)) {
					// When both lists hold items, the service's list wins, so playback already
					// running is kept.
					audio.playlist = fromService;

					audio.audioService.updateState();

					audio.audioService.setAutoResume(Audio58856.getAutoResume());
					Audio58856.getAutoResume();

					// The adapter is switched to the same list object, so the view and the service
					// share one playlist.
					PlaylistAdapter adapter = (PlaylistAdapter) audio
							.getListAdapter();
					if (adapter != null) {
						//refresh view adapter
						adapter.setPlaylist(fromService);
					}
				}
			}

			Audio58856.getAutoResume();

			// Playing-row controls are added only when the activity asked for them before the bind
			// finished.
			if (audio.addControlsOnConnect) {
				audio.addControlToPlaying();
				audio.addProgressToPlaying();
			}

		}
		// Runs on every connect, even without a playlist.
		audio.reloadInfo();
	}

	/**
	 * Only the flag is cleared; audioService keeps its last reference.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// This is called when the connection with the service has been
		//unexpectedly disconnected -- that is, its process crashed.
		audio.serviceBound = false;
	}
}
