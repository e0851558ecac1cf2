/*
 * Keeps the playback controls of an Audio58861 screen in line with player broadcasts. A state
 * change sets the play/pause buttons and starts or stops blinkTimer, resets the seek bar and time
 * on Preparing and Stopped, and then redraws the list rows. Position, now-playing text and error
 * broadcasts update the seek bar, the time text or the title. The receiver reads and writes the
 * activity's audioService, seekBar, blinkTimer, currentTimeView and statusText fields directly,
 * and checks each for null before use.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Applies player broadcasts to the activity's controls. Every broadcast is ignored unless the
 * service is playing this activity's playlist.
 */
public class Audio58861AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Held for the receiver's lifetime. All updates go through this screen's fields and methods.
	 */
	final Audio58861 activity;

	public Audio58861AudioServiceReceiver(Audio58861 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// This is checked before the action is compared, so a false result drops every kind of
		// broadcast, errors included.
		if (activity.isServicePlayingPlaylist())
		{
			if ("com.ixronia.HumoodAlKhudher.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.STATE");
				int playerType = intent.getIntExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlayerState constant; a missing or unknown name
				// makes valueOf throw.
				PlayerState state = PlayerState.valueOf(playerState);
			
				switch (state)
				{
				case Preparing:
					// With no bound service, the title is left unchanged while preparing.
					if (activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					
					// The blink stops, with the time shown, once the current time view has been looked up.
					if (activity.blinkTimer != null && activity.currentTimeView != null)
					{
						activity.blinkTimer.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}														
					
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);		  

					activity.setCurrentTimeText("0:00");
					break;

				case Stopped:
					// onStop nulls seekBar, so it is looked up again here.
					if (activity.seekBar == null)
					{
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					}
					
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);		  

					activity.setCurrentTimeText("0:00");
					activity.updatePlayPauseButtons(false);
					
					if (activity.blinkTimer != null && activity.currentTimeView != null)
					{
						activity.blinkTimer.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// The title is cleared on stop unless it already shows the no-track text.
					if (activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						activity.setTrackTitle("");
					}
					break;

				case Paused:
		            activity.updatePlayPauseButtons(false);
					
					// Paused only needs blinkTimer to start the blink. The Preparing, Stopped and
					// Playing cases need both the timer and currentTimeView before they stop it
					// and force the time visible.
					if (activity.blinkTimer != null)
					{
						activity.blinkTimer.start();
					}
					break;
				
				case Playing:
					// Unlike Preparing and Stopped, Playing does not reset the seek bar to 0. It
					// leaves the bar to updatePlaybackControls.
					activity.updatePlaybackControls();
		            activity.updatePlayPauseButtons(true);
					
					if (activity.blinkTimer != null && activity.currentTimeView != null)
					{
						activity.blinkTimer.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				
				default:
					break;
				}
				
				// Rows are redrawn after every state change so they reflect the new state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixronia.HumoodAlKhudher.broadcast.POSITION_CHANGED".equals(action))
			{				
				if (activity.seekBar != null)
				{
					// A missing position extra resets the bar to 0.
					int seekPosition = intent.getIntExtra("com.ixronia.HumoodAlKhudher.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);		  
					activity.setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.ixronia.HumoodAlKhudher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.NOW_PLAYING_TEXT");
		    	
				// Empty text shows the no-track placeholder. Text arriving while stopped is
				// blanked, unless the title already shows the placeholder.
				if (text == null || text.length() == 0)
				{
					text = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					text = "";
				}
		    	
				activity.setTrackTitle(text);
			}
			else if ("com.ixronia.HumoodAlKhudher.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.ERROR_MESSAGE");				
				
				// A missing message leaves the current title as it is.
				if (errorMessage != null)
				{
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
