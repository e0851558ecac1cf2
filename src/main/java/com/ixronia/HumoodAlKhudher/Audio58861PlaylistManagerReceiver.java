/*
 * Reacts to Audio58861_PlaylistManager broadcasts for an Audio58861 screen. Loaded and expanded
 * results both read the manager's current playlist and reapply the preference repeat mode and play
 * order. They then merge it into the activity, redraw the list and icons, and move the bound
 * service onto it when resumePlaying holds. Only the loaded path saves the list and refreshes the
 * playback controls and the blink.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results. A loaded or expanded list replaces the activity's playlist, a
 * missing saved file triggers expansion, and an expansion error stops the spinner.
 */
public class Audio58861PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio58861 activity;

	public Audio58861PlaylistManagerReceiver(Audio58861 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Checked before the playlist is replaced, because it compares the service list with
			// the old one. The service moves to the new list only if it has no playlist or the
			// same one; with no bound service there is no resume.
			boolean resumePlaying = true;
			
			if (activity.audioService == null
					|| (activity.audioService.getPlaylist() != null
							&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
			{
				resumePlaying = false;
			}
			
			// The stored repeat and order choices are reapplied so the loaded list follows the
			// user's current settings.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
	
			// Read from the manager's static current playlist rather than from the intent. When it
			// is null nothing changes, not even the icons.
			Playlist newListPlaylist = Audio58861_PlaylistManager.getCurrentPlaylist();
			
			if (newListPlaylist != null)
			{
				// The field is replaced before mergePlaylist, savePlaylist and the service
				// hand-off, all of which use activity.playlist.
				activity.playlist = newListPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.mergePlaylist(activity.playlist);
				activity.updateListView(activity.getListView());
	        	activity.updateShuffleIcon(activity.getPlaylistMode());
	        	activity.updateRepeatIcon(activity.getRepeatMode());
				// The merged list is saved back through the manager.
				activity.savePlaylist();
				
				// resumePlaying can only be true if audioService was non-null at the check, so
				// these calls are not made on a null service. Example: a service with a null list
				// gives true, while a service on a different list gives false and keeps that list.
				if (resumePlaying)
				{
			    	activity.audioService.setPlaylist(activity.playlist);
			    	activity.audioService.updateState();
				}

				activity.updatePlaybackControls();
				
				// isServicePlayingPlaylist runs after the hand-off, so a paused service that now
				// holds this list restarts the blinking time.
				if (activity.audioService != null && activity.isServicePlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused)
				{
					if (activity.blinkTimer != null)
					{
						activity.blinkTimer.start();
					}
				}
			}
		}
		else if ("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			activity.expandPlaylist();
		}
		else if ("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Same resume rule as the loaded path, read before the playlist is replaced.
			boolean resumePlaying = true;
			
			if (activity.audioService == null
					|| (activity.audioService.getPlaylist() != null
							&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
			{
				resumePlaying = false;
			}
			
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
	
			Playlist newListPlaylist = Audio58861_PlaylistManager.getCurrentPlaylist();
			
			if (newListPlaylist != null)
			{
				activity.playlist = newListPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.mergePlaylist(activity.playlist);
				activity.updateListView(activity.getListView());
	        	activity.updateShuffleIcon(activity.getPlaylistMode());
	        	activity.updateRepeatIcon(activity.getRepeatMode());
				
				if (resumePlaying)
				{
			    	activity.audioService.setPlaylist(activity.playlist);
			    	activity.audioService.updateState();
				}
			}

			// The spinner stops even when the manager returned no playlist.
			activity.hideRefreshProgress();
		}
		else if ("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// Without a STATUS extra the broadcast is ignored.
			String status = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS");
			
			if (status != null)
			{
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				
				switch (playlistStatus)
				{
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				}
			}
		}
	}
}
