/*
 * Runs a single-playlist audio screen: it builds or loads a Playlist from resource arrays, shows
 * it in a list, and sends play, pause, stop, previous and next commands to a bound AudioService as
 * intents. onStart binds the player service and registers three broadcast receivers, and onStop
 * undoes both, so service and receiver fields are live only between those two calls. Expandable
 * playlists go through Audio58861_PlaylistManager, which loads, expands and saves them in the
 * background and answers by broadcast; other playlists are built at once in onCreate. Repeat and
 * play-order modes are kept in a named preferences file, and list scroll position in the
 * activity's own preferences. Context-menu actions set system sounds, share, download, and show
 * track info through managed dialogs.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio58861 extends SherlockListActivity implements View.OnClickListener
{    
	/**
	 * Group IDs for context-menu actions. onContextItemSelected switches on the group ID while the
	 * item ID carries the list row, so these values only need to differ from each other and from
	 * the literal 15 used there. They may overlap the dialog IDs below, which are a separate
	 * namespace.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
	private static final int CONTEXT_MENU_SET_RINGTONE_ID = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_ID = 2;
	private static final int CONTEXT_MENU_SET_ALARM_ID = 3;
	private static final int CONTEXT_MENU_SHARE_ID = 4;
	private static final int CONTEXT_MENU_PLAY_ID = 14;
	private static final int CONTEXT_MENU_PAUSE_ID = 16;
	private static final int CONTEXT_MENU_STOP_ID = 17;
	private static final int CONTEXT_MENU_START_OVER_ID = 18;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ID = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD_ID = 19;
	
	/**
	 * IDs for managed dialogs passed to showDialog. onCreateDialog builds each dialog once, and
	 * onPrepareDialog runs on every show, which is where the wait dialog starts a new info fetch.
	 */
	static final int INFO_DIALOG_ID = 2;
	private static final int ERROR_DIALOG_ID = 0;
	static final int WAIT_DIALOG_ID = 3;

	/**
	 * Bundle keys written by onSaveInstanceState. onCreate reads them all back except
	 * KEY_LIST_STATE, which onRestoreInstanceState reads.
	 */
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LIST_STATE = "listState";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	
	/**
	 * Named preferences file holding the repeat and play-order modes. List position and player
	 * state go to the activity's own getPreferences file instead, so the two stores are kept
	 * apart.
	 */
	private static final String PREFS_NAME = "com.ixronia.HumoodAlKhudher.AudioActivity";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_LIST_TOP = "listTop";

	private Audio58861AudioServiceReceiver audioServiceReceiver = null;
	private Audio58861SetRingtoneReceiver setRingtoneReceiver = null;
	private Audio58861PlaylistManagerReceiver playlistManagerReceiver = null;
	private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();
	Playlist playlist;
    /**
     * Metadata shown in the info dialog. onPrepareDialog reads it, and the instance-state bundle
     * carries it across recreation so a reopened dialog can show it without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static boolean autoResume = true;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched. The track-info menu action sets it before opening the wait
	 * dialog, and it is saved under KEY_GETTING_TRACK_INFO, so a recreated activity can tell that
	 * a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	InfoLoadTask trackInfoTask;
    private Audio58861CacheRefreshTask loadTask;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True while the info dialog shows fetched data. onPrepareDialog fills the dialog only when
	 * this is set, and the scroll offset is saved only then.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the options menu exists.
	 * onCreateOptionsMenu then calls showRefreshProgress once the refresh item has been found.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether the refresh menu item is kept. It is set only for expandable playlists,
	 * because only those can be re-expanded from their source folder.
	 */
	private boolean refreshActionNeeded;
    private int listOffset;
	    String statusText;
	    /**
	     * Runs VisibilityToggleTask on a timer from the time startBlinking is called. onDestroy
	     * stops it.
	     */
	    UpdateTimer blinkTimer = new UpdateTimer(new VisibilityToggleTask(this));
	    AudioCacheService audioCacheService;
	    /**
	     * -1 until onCreate looks up this screen's position in the navigation list.
	     */
	    int navigationIndex = -1;
	    AudioService audioService;
	    AudioCacheStore pendingLoader;
	/**
	 * Starts as STREAM and is replaced from preferences on every onStart.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;
	private Toast toast = null;
	boolean serviceConnected = false;
	/**
	 * True from bindService until onStop. Together with serviceConnected it stops onStart from
	 * binding the player service a second time.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionEnabled = true;
	boolean currentTimeHidden = false;
	/**
	 * Whether the track list can be expanded through the playlist manager. This choice sends
	 * onCreate, onRestart and onStop down the manager path or the direct-build path.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next updateListView with both a playlist and a service may start track 0, and
	 * then clears the flag. onCreate resets it to false.
	 */
	boolean playlistSyncPending;

    boolean cacheServiceBound;
	private final Handler uiHandler = new Handler();
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotationValue = -1;
	
	private ImageView backgroundImage;
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection58861(this);
	/**
	 * updatePlaybackControls posts this onto the seek bar with a 1000 ms delay while the service
	 * is playing.
	 */
	Runnable seekBarUpdater = new ServiceProgressTask(this);
	
    /**
     * Binds the player service and registers three receivers on each start. The null checks and
     * the serviceBinding flag prevent a second bind or registration if onStart runs again before
     * onStop.
     */
    @Override
	protected void onStart()
    {	
        super.onStart();
		ActivityTracker.onActivityStarted(this);

	    ActivityHelper.selectNavigationItem(getSupportActionBar(), navigationIndex);
	    
		playerType = PodcastPreferences.getPlaybackSource(this);
		
    	if (!serviceConnected && !serviceBinding)
    	{
        	serviceBinding = true;
        	Intent intent = new Intent("com.ixronia.HumoodAlKhudher.audio.action.START",
					null, this, AudioService.class);
        	// The same PLAYER_TYPE extra value, 0, is sent with the play intent in onClick.
        	intent.putExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	
        if (audioServiceReceiver == null)
    	{
    		// Service broadcasts for state, now-playing text, position, track changes and errors
    		// are all handled by one receiver.
    		IntentFilter filter = new IntentFilter("com.ixronia.HumoodAlKhudher.broadcast.STATE_CHANGED");
    		filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.POSITION_CHANGED");
        	filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.TRACK_CHANGED");
    		filter.addAction("com.ixronia.HumoodAlKhudher.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new Audio58861AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
            	registerReceiver(audioServiceReceiver, filter);
            }
    	}
    	
        if (setRingtoneReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.ixronia.HumoodAlKhudher.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new Audio58861SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
            {
            	registerReceiver(setRingtoneReceiver, filter);
            }
    	}
    	
        if (playlistManagerReceiver == null)
    	{
    		// Playlist manager results (loaded, not loaded, saved, expanded, error) arrive here.
    		// Expansion and loading started by this activity report back only through this
    		// receiver.
    		IntentFilter filter = new IntentFilter("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new Audio58861PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
            	registerReceiver(playlistManagerReceiver, filter);
            }
    	}
        
        // Runs with whatever service is connected now. If the bind has not finished yet,
        // audioService is null and the seek bar stays disabled until a later update.
        updatePlaybackControls();                

        Analytics.startTracking(this, "Audio");
    }

    @Override
	protected void onStop()
	{
		super.onStop();

		// Writes the expandable playlist out when the screen stops, unless the manager is already
		// saving it, so two saves don't overlap.
		if (playlistExpandable && !Audio58861_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		// A completed or a pending binding is undone. Both flags are reset so the next onStart
		// binds again.
		if (serviceConnected || serviceBinding)
        {
        	unbindService(playerConnection);
        	serviceConnected = false;
        	serviceBinding = false;
        }

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing trackTitleView makes the next updatePlaybackControls fetch the title again from
		// the service. The seek bar is looked up again there anyway.
		trackTitleView = null;
		seekBar = null;
		// hide rotating refresh progress icon
		hideRefreshProgress();
		ActivityTracker.onActivityStopped(this);
		Analytics.stopTracking(this);	
	}

    @Override
	protected void onRestart()
	{
    	super.onRestart();

    	// Only expandable playlists go through the manager, so only they are re-synced with its
    	// stored status. EXPANDED reruns the expansion. SAVED reloads the cached file if it is at
    	// most 1000*60*60*24 ms, that is 86,400,000 ms or one day, old.
    	if (playlistExpandable)
    	{
    		ActivityTracker.onActivityRestarted();
    		PlaylistStatus status = Audio58861_PlaylistManager.readStatus(this);

    		if (status == PlaylistStatus.EXPANDED)
    		{
    			expandPlaylist();
    		}
    		else if (status == PlaylistStatus.SAVED)
    		{
    			loadPlaylist(1000 * 60 * 60 * 24);
    		}
    	}
	}

    
	@Override
	protected void onResume()
	{
		super.onResume();

		// listState comes from onRestoreInstanceState or onSaveInstanceState. It is applied once
		// and then cleared, so later resumes keep the user's current scroll position.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onActivityResumed(this);
	}
	
	@Override
	protected void onPause()
	{
		ActivityTracker.onActivityPaused(this);
		super.onPause();
		// The list position is saved every time the screen leaves the foreground, so
		// updateListView can put the same rows back on screen.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onDestroy()
	{
		ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();
		// Stops the blink timer so its task no longer runs against this destroyed activity.
		blinkTimer.stop();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		// Removing both drawables lets the background image be released together with the
		// activity.
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Stores the first visible row and its pixel offset. For example, row 12 scrolled 30 px under
	 * the top gives index 12 and top -30, which updateListView passes to setSelectionFromTop. The
	 * player state name and current index are stored too when a playlist exists.
	 */
	private void savePlaybackState()
	{
		// Save playback state and position in list
		int index = getListView().getFirstVisiblePosition();
		View firstItem = getListView().getChildAt(0);
		int top;
		// With no child views, for example an empty list, the offset is 0.
		if (firstItem == null)
		{
			top = 0;
		}
		else
		{
			top = firstItem.getTop();
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putInt(PREFS_LIST_INDEX, index);
				editor.putInt(PREFS_LIST_TOP, top);

				if (playlist != null)
				{
					editor.putString(PREFS_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

    /**
     * True only when a service is connected and reports the same playlist as the one this screen
     * shows. Play controls, skip buttons and the seek bar all depend on this check.
     */
    final boolean isServicePlayingPlaylist()
    {
    	return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    boolean isItemCached(String path)
    {
    	// Needs a bound cache service and a non-empty path. It then asks the service where the
    	// item would be stored and checks that the file exists on disk.
    	return audioCacheService != null && path != null && path.length() > 0
    			&& new File(audioCacheService.getItemPath(path)).exists();
    }
    
    private boolean hasTelephony()
    {
    	TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as having telephony. Only a device that reports
    	// PHONE_TYPE_NONE is treated as having no phone, which hides the ringtone option.
    	return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
	/**
	 * Builds the share text in order of preference: the service's now-playing text plus the URI
	 * for remote items, then the local current item's label, then a generic line with the app
	 * title.
	 */
	private Intent createShareIntent()
	{
		String playingString = "";
		
		if (audioService != null && audioService.hasTrack())
		{
			String title = audioService.getNowPlayingText();

			// The no_track placeholder text is not worth sharing, so it is skipped and only the
			// remote URI, if any, is used.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				playingString = getString(R.string.listening_to, title);

			AudioItem item = audioService.getCurrentItem();

			if (item != null && item.isRemote())
			{
				if (playingString.length() > 0)
					playingString += " ";

				playingString += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			playingString = buildTrackLabel(playlist.getCurrentItem());
		}
		
		if (playingString.length() == 0)
			playingString = getString(R.string.listening_to,
					ActivityHelper.getAppTitle(this, navigationIndex)); 

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, playingString);
		return intent;
	}

    /**
     * The spinner can be requested before onCreateOptionsMenu has found the refresh item. In that
     * case only the pending flag is set, and the menu code shows the spinner later.
     */
    private void showRefreshProgress()
    {
    	if (refreshMenuItem != null)
    	{
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		refreshProgressPending = false;
    	}
    	else
    	{
    		refreshProgressPending = true;
    	}
    }

    /**
     * Clears the pending flag even when no menu item exists, so a spinner that was requested but
     * never shown does not appear after the work is done.
     */
    final void hideRefreshProgress()
    {
    	if (refreshMenuItem != null)
    	{
    		refreshMenuItem.setActionView(null);
    	}
    	
    	refreshProgressPending = false;
    }
    
    /**
     * Builds "listening to" text. For title "Song", artist "A", no album and year "1999", the text
     * is "Song (A, 1999)", plus " " and the URI when the item is remote. That text is then placed
     * into the listening_to string.
     */
    private String buildTrackLabel(AudioItem item)
    {
    	String text = "";
    	
    	if (item != null)
		{
			text = item.getTitle();

			// Without a title the URI alone is used, with no details in parentheses and no URI
			// added a second time. If both are empty, the inner text is "".
			if (text == null || text.length() == 0)
			{
				text = item.getUri();

				if (text != null && text.length() > 0)
				{
					text = item.getUri();
				}
				else
				{
					text = "";
				}
			}
			else
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
	
				// Only non-empty fields are joined with ", ", so the parentheses never hold empty
				// slots. Album "B" alone gives " (B)".
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					
					if (hasArtist)
					{
						text += artist;
		
						if (hasAlbum)
						{
							text += ", " + album;
							
							if (hasYear)
							{
								text += ", " + year;
							}
						}
						else if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;
		
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					
					text += ")";
				}
				
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";
	
					text += item.getUri();
				}
			}
		}
    
		return getString(R.string.listening_to, text);
    }
    
    /**
     * Re-reads the seek bar each call and enables it only when the service plays this playlist. It
     * then fills in the position, duration and play/pause state, and keeps the progress loop going
     * while playback runs.
     */
    final void updatePlaybackControls()
    {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{			
			if (audioService == null || !isServicePlayingPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
	        	seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					
		    		// The title is pulled from the service only after onStop or playTrack has
		    		// cleared the cached view. Otherwise the text set through setTrackTitle is
		    		// kept.
		    		if (trackTitleView == null)
		    		{
		    			setTrackTitle(audioService.getNowPlayingText());
		    		}

					int progress = audioService.getPosition();

					// A position of -1 means the service has none, so the bar and label show 0:00
					// instead of formatting -1.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the one-second update cycle. seekBarUpdater is expected to keep
					// reposting itself while the service keeps playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekBarUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
								
				// A new listener is attached on every update, so it always refers to the current
				// seek bar after the views are looked up again.
				seekBar.setOnSeekBarChangeListener(new Audio58861SeekListener(this));
		        updatePlayPauseButtons(audioService.isPlaying());
			}
		}
    }
    
    /**
     * Puts the current playlist into the list, creating the adapter on the first call and swapping
     * the playlist in later. It then restores the saved scroll position and, if a sync is pending,
     * may start playback.
     */
    void updateListView(ListView list)
    {
    	if (list != null)
    	{
			ListAdapter adapter = getListAdapter();
			
			if (adapter == null)
			{
				// The row layout is chosen here, so later calls only need setPlaylist on the
				// existing adapter.
				setListAdapter(new PlaylistAdapter(this, playlist, 
						R.layout.audio_list_row_audio58861));
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null)
			{
				// Missing keys give 0 and 0, so a first visit starts at the top of the list.
				int index = prefs.getInt(PREFS_LIST_INDEX, 0);
				int top = prefs.getInt(PREFS_LIST_TOP, 0);
				ListView listView = getListView();
				listView.setSelectionFromTop(index, top);
			}

			if (playlistSyncPending && playlist != null && audioService != null)
			{			
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		
				// Autoplay from track 0 happens only if the service is idle, or stopped on a
				// different playlist. An active or paused session on this playlist is left alone,
				// and the flag is cleared either way.
				if (audioService.isIdle()				
						|| (audioService.isStopped() && !playlistPlaying))
				{
					playTrack(0);
				}

				playlistSyncPending = false;
			}
    	}
	}

    final void setTrackTitle(String title)
    {
    	statusText = title;
    	
    	if (trackTitleView == null)
    	{
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}

    	if (trackTitleView != null)
    		trackTitleView.setText(title);
    }

    void setCurrentTimeText(String text)
    {
    	if (currentTimeView == null)
    	{
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	
    	if (currentTimeView != null)
    		currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
    	if (totalTimeView == null)
    	{
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	
    	if (totalTimeView != null)
    		totalTimeView.setText(text);
    }

    /**
     * Builds an empty playlist for the asset folder with the current modes. It hands that playlist
     * to the manager and asks the manager service to fill it from the track resource arrays and
     * save it as JSON. The finished result comes back through playlistManagerReceiver.
     */
    final void expandPlaylist()
	{
		Intent intent = new Intent("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio58861_PlaylistManager.class);
        
        PlaylistExpander expander = new PlaylistExpander(this);
        String folder = "Audio58861/playlist_452696_409637_58861";
        Playlist listPlaylist = expander.setPath(folder)
        							.setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC)
        							.setPlayOrder(getPlaylistMode())
        							.setRepeatMode(getRepeatMode())
        							.setOwnerClass(getClass().getName())
        							.build();
        
        if (listPlaylist != null)
        {
			// The manager gets the playlist object through this static setter before the service
			// starts, so the expand action finds it already in place.
			Audio58861_PlaylistManager.setCurrentPlaylist(listPlaylist);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58861_track_files);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58861_track_titles);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58861_track_descriptions);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58861_track_types);
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", "Audio58861_playlist.json");
            intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until a manager broadcast handled elsewhere hides it.
            showRefreshProgress();
        }
        else
        {
    		// If the playlist cannot be built, the list is refreshed with whatever playlist is
    		// already loaded so the screen still shows it.
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	updateListView(getListView());
        }
	}
    
    /**
     * Asks the manager service to read the saved playlist JSON. maxAgeMillis limits how old the
     * file may be; onCreate passes 0 when track info is involved and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.action.LOAD",
				null, this, Audio58861_PlaylistManager.class);
        intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", "Audio58861_playlist.json");
        intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}

	/**
	 * The playlist is handed over through the static setter before startService, so the save
	 * action writes this screen's current list.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.action.SAVE",
				null, this, Audio58861_PlaylistManager.class);
        intent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", "Audio58861_playlist.json");
		Audio58861_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Reads the stored mode name, defaulting to OFF. valueOf never returns null, so the fallback
	 * to the playlist, then the service, then OFF applies only when the preferences object is
	 * null.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			mode = RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.getRepeatMode();
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Works the same way as getRepeatMode for play order, defaulting to SEQUENTIAL.
	 */
	final PlayOrder getPlaylistMode()
	{
		PlayOrder playOrder = null;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			playOrder = PlayOrder.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
		}

		if (playOrder == null)
		{
			if (playlist != null)
				playOrder = playlist.getPlayOrder();
			else if (audioService != null)
				playOrder = audioService.getPlayOrder();
			else
				playOrder = PlayOrder.SEQUENTIAL;
		}

		return playOrder;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);	
	}

	@Override
	public void onBackPressed()
	{
		ActivityTracker.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
    protected void onUserLeaveHint()
	{
    }
	
	/**
	 * Dispatches the control buttons by view ID. Play, pause and stop always go to the service.
	 * Previous and next either go to the service or move the local cursor, depending on whether
	 * the service is playing this playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Before play is sent, the service is given this screen's playlist, so play
					// acts on this list even if another list was loaded.
					audioService.setPlaylist(playlist);
					audioService.updateState();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Without a playlist, index 0 is sent. Otherwise the playlist's current index
					// is sent as it is.
					int index = playlist == null ? 0 : playlist.getCurrentIndex();
					playIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					Analytics.trackEvent("Audio", "Play", "Audio58861");
				}
			}
			else if (id == R.id.pause)
        	{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
        	}
        	
			else if (id == R.id.stop)
        	{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
        	}
        	
			else if (id == R.id.prev)
        	{
        		// If the service is not playing this playlist, previous only moves the local
        		// selection and redraws the rows, so no playback starts.
        		if (isServicePlayingPlaylist())
        		{
        			startService(new Intent(audioService.getPreviousAction(), null,
        					this, audioService.getClass()));
        		}
        		else if (playlist != null)
        		{
        			playlist.previous();
        			BaseAdapter adapter = (BaseAdapter)getListAdapter();
        			
        			if (adapter != null)
        			{
        				adapter.notifyDataSetChanged();
        			}
        		}
        		else
        		{
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        	}
        	
			else if (id == R.id.next)
        	{
        		if (isServicePlayingPlaylist())
        		{
        			startService(new Intent(audioService.getNextAction(), null,
        					this, audioService.getClass()));
        		}
        		else if (playlist != null)
        		{
        			playlist.next(TrackAdvanceReason.MANUAL);
        			BaseAdapter adapter = (BaseAdapter)getListAdapter();
        			
        			if (adapter != null)
        			{
        				adapter.notifyDataSetChanged();
        			}
        		}
        		else
        		{
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        	}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL counts as shuffle on, so the toggle always
				// switches between these two.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
				{
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode mode = getRepeatMode();
				
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each step.
				switch (mode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Pause is shown only when audio is playing from this playlist. In every other case play is
	 * shown, so exactly one of the two buttons is visible.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		boolean playPauseEnabled = playing && isServicePlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playPauseEnabled)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playPauseEnabled)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the playlist to trackIndex, gives the playlist to the service and starts that track.
	 * The item is read from the list adapter at the same index, and nothing is sent if that
	 * returns null.
	 */
	private void playTrack(int trackIndex)
	{
		// Set item playlist as active
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		
		ListAdapter adapter = getListAdapter();
		AudioItem item = (AudioItem)adapter.getItem(trackIndex);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.updateState();
			// Auto-resume is turned off for an explicit track choice.
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes updatePlaybackControls fetch the new track's
			// title from the service.
			trackTitleView = null;
			
			// If no connection exists yet, the play intent is also used to bind. The controls are
			// refreshed once the connection arrives instead of now.
			if (!serviceConnected)
			{
		    	serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
            	updatePlaybackControls();
			}
		}
	}
    
    void updateRepeatIcon(RepeatMode mode)
    {
    	ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    	
    	if (repeatIcon != null)
    	{
    		switch (mode)
    		{
    		case OFF:
    			repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
    			break;
    			
    		case ONE_TRACK:
    			repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
    			break;
    			
    		case ALL_TRACKS:
    			repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
    			break;
    			
    		default:
    			repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
    			break;
    		}
    	}
    }
    
    /**
     * Sets the mode on both the service and the local playlist so either one continues with it. It
     * also updates the icon and stores the mode name for getRepeatMode to read later.
     */
    private void setRepeatMode(RepeatMode mode, String announceText)
    {
    	if (audioService != null)
    		audioService.setRepeatMode(mode);

    	if (playlist != null)
    		playlist.setRepeatMode(mode);
    	
		updateRepeatIcon(mode);
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		// Callers from the options menu pass null, so only the tappable indicator shows a toast.
		if (announceText != null && announceText.length() > 0)
		{
			showToast(announceText);
		}
    }
    
    void updateShuffleIcon(PlayOrder playOrder)
    {
    	ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    	
    	if (shuffleIcon != null)
    	{
    		switch (playOrder)
    		{
    		case SEQUENTIAL:
    			shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
    			break;
    			
    		case SHUFFLE:
    			shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
    			break;
    			
    		default:
    			shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
    			break;
    		}
    	}
    }
    
    /**
     * Sets the play order on the local playlist and on the service's playlist, reshuffling each
     * one when shuffle is chosen. The order is stored under PREFS_PLAYLIST_MODE.
     */
    private void setPlaylistMode(PlayOrder playOrder, String announceText)
    {
    	if (playlist != null)
    	{
    		playlist.setPlayOrder(playOrder);

    		if (playOrder == PlayOrder.SHUFFLE)
    			playlist.shuffle();
    	}

    	Playlist servicePlaylist = null;
    	
    	if (audioService != null)
    		servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
    		servicePlaylist.setPlayOrder(playOrder);

			// The service's list is not shuffled again when isIdentical reports it matches the
			// local playlist, which has just been shuffled above.
			if (playOrder == PlayOrder.SHUFFLE
					&& (playlist == null || !servicePlaylist.isIdentical(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(playOrder);
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREFS_PLAYLIST_MODE, playOrder.name());
				editor.commit();
			}
		}
		
		if (announceText != null && announceText.length() > 0)
		{
			showToast(announceText);
		}
    }
	
	/**
	 * One Toast is reused, so quick repeated mode changes replace the shown text instead of
	 * queuing a new toast for each.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() == 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

    /**
     * Inflates the layout and controls, wires click listeners and the action bar, then restores
     * saved dialog and refresh state. After that it either waits on a manager job already running,
     * starts a cache load, or builds the playlist directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        
        setContentView(R.layout.audio_list);
	
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
			// NO_ID keeps the layout root's own ID instead of assigning a new one, so the controls
			// keep their IDs from the music_controls layout.
			controlsStub.setLayoutResource(R.layout.music_controls);
			
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View view = controlsStub.inflate();
			
			if (view == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
			else try
			{	
				TextView titleView = (TextView)view.findViewById(R.id.track_title);
			
				if (titleView != null)
				{
			    	// parseColor throws IllegalArgumentException for a bad color string; the empty
			    	// catch below leaves the default text color in that case.
			    	titleView.setTextColor(android.graphics.Color.parseColor("#bebebe"));	
				}
			}
			catch (IllegalArgumentException e1) { }
		}
        playButton = (ImageButton)findViewById(R.id.play);
        
        if (playButton != null)
        	playButton.setOnClickListener(this);

        pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        	prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        	nextButton.setOnClickListener(this);
                
        View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorShuffleBox != null)
        	indicatorShuffleBox.setOnClickListener(this);

        View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorRepeatBox != null)
        	indicatorRepeatBox.setOnClickListener(this);

        Analytics.initialize(this);

    	// The navigation position is looked up only once per instance; -1 marks that it has not
    	// been set.
    	if (navigationIndex == -1)
		{
			navigationIndex = ActivityHelper.getSelectedIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			ActivityHelper.setupActionBar(actionBar, false, homeAsUpChecker.shouldUseHomeAsUp(this, "button_grid"));
			ActivityHelper.initNavigation(this, actionBar, navigationIndex);
		}
    	
    	ListView listView = getListView();    	
    	registerForContextMenu(listView);

    	backgroundImage = ((ImageView)findViewById(R.id.background_image));
    	        
        if (backgroundImage != null)
        {
        	ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.audio58861_background_image);
        }
                
        View frostView = findViewById(R.id.background_frosting);
        
        if (frostView != null)
        {
        	// In ARGB, the top byte 0x7F makes this gray layer about half transparent over the
        	// background image.
        	frostView.setBackgroundColor(0x7F333333);
        }

		boolean gettingTrackInfo = false;
		
		// A non-null bundle means the activity is being recreated. The info-dialog state, status
		// text and refresh flags are restored before the playlist logic below reads them.
		if (savedInstanceState != null)
		{			
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			gettingTrackInfo = pendingTrackInfoItem != null;
	        trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
	        trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
	        trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
	        trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
	        trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
	        trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
	        trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
	        statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
	        
	        if (statusText != null)
	        	setTrackTitle(statusText);
	        
	        refreshProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
	        refreshActionNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
	        playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);			
		}

    	playlistSyncPending = false;
            	
    	// While the manager is still loading, no new load is started. A fresh launch only works
    	// out expandability and whether refresh is needed, and a running expansion gets its
    	// spinner back.
    	if (Audio58861_PlaylistManager.isLoading(this))
    	{
    		if (savedInstanceState == null)
    		{
    	    	playlistExpandable = Playlist.isExpandable(this,
    	    			R.array.Audio58861_track_types,
    	    			R.array.Audio58861_track_files);
    	    	refreshActionNeeded = playlistExpandable;
    		}
    		
    		if (Audio58861_PlaylistManager.isExpanding(this))
    		{
    			showRefreshProgress();
    		}
    	}
    	else
    	{
	    	playlistExpandable = Playlist.isExpandable(this,
	    			R.array.Audio58861_track_types,
	    			R.array.Audio58861_track_files);
    		// If the playlist is not expandable, then we are already done.
	    	if (playlistExpandable)
	    	{
		    	refreshActionNeeded = true;

				// A max age of 0 is passed when track info was showing or being fetched. Otherwise
				// the saved playlist is accepted if it is up to one day, 86,400,000 ms, old.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
	    	}
	    	else
	    	{
	    		// A non-expandable playlist is built directly from the four resource arrays with
	    		// the stored modes, so it can be listed without the manager.
	    		playlist = new PlaylistExpander(this)
						.setPath("Audio58861/playlist_452696_409637_58861")
						.setTracks(this,
								R.array.Audio58861_track_files,
								R.array.Audio58861_track_titles,
								R.array.Audio58861_track_descriptions,
								R.array.Audio58861_track_types)
						.setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClass(getClass().getName())
						.build();
	    		updateListView(listView);
	    	}
    	}

    	// Makes the hardware volume keys change the music stream on this screen.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	ActivityTracker.onActivityCreated(this);
    	ActivityHelper2.initialize(this);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			displayRotationValue = display.getRotation();
		}
    }
    
    /**
     * Gives the service a newly loaded playlist while keeping its place. If the service holds a
     * different but same-named list, the current position is moved over. If the service is playing
     * some other playlist, the method returns early and the service is not changed.
     */
    void mergePlaylist(Playlist newListPlaylist)
    {
    	if (audioService != null && newListPlaylist != null)
    	{
        	Playlist audioPlaylist = audioService.getPlaylist();

	    	if (audioPlaylist != null)
	    	{
	    		Playlist.checkState();

	    		if (!audioPlaylist.isIdentical(playlist))
	    		{
	    			// A playlist that is not the same playlist means the service is busy with
	    			// another list, so it is left untouched.
	    			if (!audioPlaylist.isSamePlaylist(newListPlaylist))
	    				return;
	        		
	        		int servicePos = audioPlaylist.getCurrentIndex();
	        		int newListPos;
	        		
	        		// If the service's index is missing, or no longer points at its current item,
	        		// the item is searched for in the new list. The search is first by item and
	        		// then by URI.
	        		if (servicePos == -1
	        				|| !AudioItem.isSameItem(audioPlaylist.getItem(servicePos), audioService.getCurrentItem()))
	        		{
	        			AudioItem item = audioService.getCurrentItem();
	        			
	        			if (item != null)
	        			{
	        				newListPos = newListPlaylist.indexOf(item);
	        				
	        				if (newListPos == -1)
	        					newListPos = newListPlaylist.indexOfUri(item.getUri());
	        			}
	        			else
	        			{
	        				newListPos = -1;
	        			}
	        		}
	        		else
	        		{
	        			newListPos = servicePos;
	        		}
	        		
	        		// An unmatched item gives -1, which fails isValidIndex, so the new list keeps
	        		// its own current index.
	        		if (newListPlaylist.isValidIndex(newListPos))
	        		{
	        			newListPlaylist.setCurrentIndex(newListPos);	        		
	        		}
	    		}

    			// The new list takes over the service's player state, so the UI sees for example
    			// PLAYING rather than a fresh default.
    			newListPlaylist.setPlayerState(audioService.getState());
	    	}
    		
        	audioService.setPlaylist(newListPlaylist);
    		audioService.updateState();
    	}
    }
	
    
    /**
     * Checks for external storage, a playlist and a valid item, then starts SetRingtoneService
     * with the item, folder and sound type. The result comes back as a broadcast to
     * setRingtoneReceiver, and each failed check shows a toast instead.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
    	AudioItem item = null;
    	
    	// "mounted" is the state string for writable external storage. Any other state blocks the
    	// action.
    	if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				
				if (item != null)
				{
			        // Live streams have no fixed file, and a ringtone needs a phone, so both cases
			        // are refused with a message.
			        if (item.getType().isLiveStream())
			        {
				        Toast.makeText(this, getString(
				        		R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
			        }
			        else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
			        {
			        	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			        }
			        else
			        {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_TYPE", soundType);
			
						startService(intent);
			        }
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
    }
    
	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
			
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
			
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		
		throw new IllegalArgumentException("Invalid type: " + soundType);
	}

	/**
	 * Builds the per-row menu. Each entry's item ID is the list row, and its group ID names the
	 * action, which onContextItemSelected reads back.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The list row is turned into a playlist index; for example, with listOffset 0, row 3 is
		// track 3. Rows outside the playlist get no entries.
		int trackIndex = info.position + listOffset;
		
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{			
			AudioItem item = playlist.getItem(trackIndex);
	
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				// Track info is offered only when the playlist returns an item for the row.
				// Otherwise a generic header is used.
				menu.add(CONTEXT_MENU_TRACK_INFO_ID, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

	    	// The ringtone entry also needs telephony, which matches the check setAsSound makes
	    	// again.
	    	if (ringtoneAllowed && hasTelephony())
	        	menu.add(CONTEXT_MENU_SET_RINGTONE_ID, info.position, 0, R.string.audio_context_menu_ringtone);
	    	
	    	if (notificationAllowed)
	    		menu.add(CONTEXT_MENU_SET_NOTIFICATION_ID, info.position, 0,
	    				R.string.audio_context_menu_notification_sound);
	    	
	    	if (alarmAllowed)
	    		menu.add(CONTEXT_MENU_SET_ALARM_ID, info.position, 0,
	    				R.string.audio_context_menu_alarm_sound);

	    	if (shareAllowed)
	    		menu.add(CONTEXT_MENU_SHARE_ID, info.position, 0,
	    				R.string.audio_context_menu_share);
		}
    }
	
	@Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem)
    {
		boolean retVal = false;
		
		// The item ID holds the list row put there by onCreateContextMenu. A value of -1 is passed
		// to the base class without being handled here.
		int itemIndex = menuItem.getItemId();

		if (itemIndex != -1)
		{			
			int trackIndex = itemIndex + listOffset;
			Intent intent;
			
	    	// Each handled case returns true even when its permission flag or a null check stops
	    	// it from doing anything, so the base class never sees these groups.
	    	switch (menuItem.getGroupId())
	    	{
			case CONTEXT_MENU_SET_RINGTONE_ID:
				if (ringtoneAllowed)
				{
		    		setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
	    		retVal = true;
	    		break;
	    		
			case CONTEXT_MENU_SET_NOTIFICATION_ID:
				if (notificationAllowed)
				{
		    		setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
	    		retVal = true;
	    		break;
	    		
			case CONTEXT_MENU_SET_ALARM_ID:
				if (alarmAllowed)
				{
		    		setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
	    		retVal = true;
	    		break;
	    		
			case CONTEXT_MENU_SHARE_ID:
				if (shareAllowed)
				{
					intent = null;
		    		
		    		if (playlist != null)
		    		{
		    			AudioItem item = playlist.getItem(trackIndex);
		
		    			if (item != null)
		    			{
		    				String text = buildTrackLabel(item);
		    		    	
		    		    	// buildTrackLabel always wraps its text in listening_to, so this
		    		    	// fallback only applies if that wrapping produces an empty string.
		    		    	if (text.length() == 0)
		    		    		text = getString(R.string.listening_to,
		    		    				ActivityHelper.getAppTitle(this, navigationIndex));
		
		    				intent = new Intent(Intent.ACTION_SEND);
		    				intent.setType("text/plain");
		    				intent.putExtra(Intent.EXTRA_TEXT, text);
		    			}
		    			else
		    			{
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
		    			}
		    		}
					else
					{
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
		
		    		if (intent != null)
		    			startActivity(intent);
				}
	    		retVal = true;
	    		break;

			case CONTEXT_MENU_PLAY_ID:
			    playTrack(trackIndex);
		    	Analytics.trackEvent("Audio", "Play", "Audio58861");
		    	retVal = true;
		    	break;

			// a second play entry, handled the same way
			case 15:
			    playTrack(trackIndex);
		    	Analytics.trackEvent("Audio", "Play", "Audio58861");
		    	retVal = true;
		    	break;

			case CONTEXT_MENU_PAUSE_ID:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing. Other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.updateState();
		        	audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}

		        retVal = true;
		    	break;

			case CONTEXT_MENU_STOP_ID:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.updateState();
		        	audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}

		        retVal = true;
		    	break;

			// For the current track, the service seeks to 0 and the stored progress is reset. For
			// any other track only the cached progress is cleared. The rows are redrawn whenever
			// something changed.
			case CONTEXT_MENU_START_OVER_ID:
				if (audioService != null && playlist != null)
				{
					boolean needRefresh = false;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.updateState();
			        	audioService.setAutoResume(false);
			        	audioService.seekTo(0);
		    			if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getTrackUri(trackIndex), 0);
						needRefresh = true;
					}
					else if (audioCacheService != null)
					{
		    			audioCacheService.setItemProgress(playlist.getTrackUri(trackIndex), 0);
		    			needRefresh = true;
					}

					if (needRefresh)
					{
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

		        retVal = true;
		    	break;

			case CONTEXT_MENU_TRACK_INFO_ID:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null)
					{
						item.getType().isLiveStream();
						// Opening the wait dialog triggers onPrepareDialog, which starts the fetch
						// for this item.
						pendingTrackInfoItem = item;
						showDialog(WAIT_DIALOG_ID);
					}
				}
				
				retVal = true;
				break;

			case CONTEXT_MENU_DOWNLOAD_ID:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					// Only remote, non-live items can be downloaded. The bound cache service is
					// used if there is one; otherwise an intent starts it.
					if (item != null && item.isRemote() && !item.getType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadItem(item.getUri(), false, false);
						}
						else
						{
							intent = new Intent("com.ixronia.HumoodAlKhudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", item.getUri());
							intent.putExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				
				retVal = true;
				break;

			case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null && item.isRemote() && !item.getType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							// The third argument true asks the cache service to play the item once
							// the download finishes, matching the AUTOPLAY extra on the intent
							// path.
							audioCacheService.downloadItem(item.getUri(), false, true);
						}
						else
						{
							intent = new Intent("com.ixronia.HumoodAlKhudher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", item.getUri());
							intent.putExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", true);
							startService(intent);
						}
						
				    	Analytics.trackEvent("Audio", "Play", "Audio58861");
					}
				}
				
				retVal = true;
				break;
				
			case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
				// Cancelling needs a bound cache service; there is no intent fallback for this
				// action.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null)
					{
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				
				retVal = true;
				break;
				
			case CONTEXT_MENU_DELETE_DOWNLOAD_ID:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(item.getUri());
						}
						else
						{
							intent = new Intent("com.ixronia.HumoodAlKhudher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", item.getUri());
							startService(intent);
						}
					}
				}

		        retVal = true;
		    	break;

	    	default:
	    		retVal = super.onContextItemSelected(menuItem);
	    		break;
	    	}
		}
		else
		{
			retVal = super.onContextItemSelected(menuItem);
		}
		
		return retVal;
    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id)
    {
		// The tapped row plus listOffset gives the track index. Negative results are ignored and
		// only passed to the base class.
		int trackIndex = listOffset + position;
		
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
	    	Analytics.trackEvent("Audio", "Play", "Audio58861");
		}
 
        super.onListItemClick(list, v, position, id);
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder dialogBuilder;
		LayoutInflater inflater;
		Dialog dialog;
		
		switch (id)
		{
		case ERROR_DIALOG_ID:
			dialog = DialogHelper.createDialog(this);
			break;

		// The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
		// reach its fields and scroll position.
		case INFO_DIALOG_ID:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.track_info_dialog_title);
			dialogBuilder.setView(trackInfoView);
			dialogBuilder.setPositiveButton(android.R.string.ok,
					new Audio58861ClickListener(this));
			dialogBuilder.setOnCancelListener(new Audio58861CancelListener(this));
			dialog = dialogBuilder.create();
			break;

		// An indeterminate progress dialog, whose cancel listener handles an aborted fetch.
		case WAIT_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio58861TaskCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Fills the info dialog from the stored metadata on each show, and starts a new metadata fetch
	 * each time the wait dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == INFO_DIALOG_ID)
		{
			// Each field's heading, separator line and text are shown together when the value is
			// non-empty and hidden together otherwise. The title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
			{
		        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
	
		        if (titleText != null)
		        {
			        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
			        {
			            titleText.setText(trackInfoTitle);
			        }
			        else
			        {
			            titleText.setText(getString(R.string.track_has_no_title));
			        }
		        }
		        
	            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	            View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	            {
	                if (artistHeading != null)
	                    artistHeading.setVisibility(View.VISIBLE);
	                if (artistLine != null)
	                    artistLine.setVisibility(View.VISIBLE);               		            	
	        		if (artistText != null)
	        		{
		        		artistText.setText(trackInfoArtist);
		        		artistText.setVisibility(View.VISIBLE);
	        		}
	            }
	            else
	            {
	                if (artistHeading != null)
	                	artistHeading.setVisibility(View.GONE);	                			            	
	                if (artistLine != null)
	                	artistLine.setVisibility(View.GONE);	                			            	
	        		if (artistText != null)
	        			artistText.setVisibility(View.GONE);
	            }
	
	            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	            View albumLine = trackInfoView.findViewById(R.id.album_line);
	            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
	
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	            {
	                if (albumHeading != null)
	                    albumHeading.setVisibility(View.VISIBLE);
	                if (albumLine != null)
	                    albumLine.setVisibility(View.VISIBLE);               		            	
	        		if (albumText != null)
	        		{
		        		albumText.setText(trackInfoAlbum);
		        		albumText.setVisibility(View.VISIBLE);
	        		}
	            }
	            else
	            {
	                if (albumHeading != null)
	                	albumHeading.setVisibility(View.GONE);	                			            	
	                if (albumLine != null)
	                	albumLine.setVisibility(View.GONE);	                			            	
	        		if (albumText != null)
	        			albumText.setVisibility(View.GONE);
	            }
	
	            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	            View yearLine = trackInfoView.findViewById(R.id.year_line);
	            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
	
	            if (trackInfoYear != null && trackInfoYear.length() > 0)
	            {
	                if (yearHeading != null)
	                    yearHeading.setVisibility(View.VISIBLE);
	                if (yearLine != null)
	                	yearLine.setVisibility(View.VISIBLE);                		            	
	        		if (yearText != null)
	        		{
		        		yearText.setText(trackInfoYear);
		        		yearText.setVisibility(View.VISIBLE);
	        		}
	            }
	            else
	            {
	                if (yearHeading != null)
	                	yearHeading.setVisibility(View.GONE);	                			            	
	                if (yearLine != null)
	                	yearLine.setVisibility(View.GONE);	                			            	
	        		if (yearText != null)
	        			yearText.setVisibility(View.GONE);
	            }

	            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	            {
	                if (shoutcastHeading != null)
	                	shoutcastHeading.setVisibility(View.VISIBLE);
	                if (shoutcastLine != null)
	                	shoutcastLine.setVisibility(View.VISIBLE);
	        		if (shoutcastText != null)
	        		{
		        		shoutcastText.setText(trackInfoShoutcast);
		        		shoutcastText.setVisibility(View.VISIBLE);
	        		}
	            }
	            else
	            {
	                if (shoutcastHeading != null)
	                	shoutcastHeading.setVisibility(View.GONE);	                			            	
	                if (shoutcastLine != null)
	                	shoutcastLine.setVisibility(View.GONE);	                			            	
	        		if (shoutcastText != null)
	        			shoutcastText.setVisibility(View.GONE);
	            }

	            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
	
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	            {
	                if (descriptionHeading != null)
	                    descriptionHeading.setVisibility(View.VISIBLE);
	                if (descriptionLine != null)
	                	descriptionLine.setVisibility(View.VISIBLE);               		            	
	        		if (descriptionText != null)
	        		{
		                descriptionText.setText(trackInfoDescription);
		                descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the description's
							// height is known and trackInfoScrollY can be applied.
							scrollView.post(new Audio58861ScrollTask(this, scrollView));
						}
	        		}
	            }
	            else
	            {
	                if (descriptionHeading != null)
	                	descriptionHeading.setVisibility(View.GONE);	                			            	
	                if (descriptionLine != null)
	                	descriptionLine.setVisibility(View.GONE);	                			            	
	        		if (descriptionText != null)
	        			descriptionText.setVisibility(View.GONE);
	            }

			}
		}
		else if (id == WAIT_DIALOG_ID)
		{
			AudioItem item = pendingTrackInfoItem;
			
	    	if (item != null)
	    	{
	    		// There are three fetch paths: live streams use RemoteTrackInfoTask, assets use
	    		// MetadataTask on a file descriptor, and everything else uses UrlTrackInfoTask.
	    		// Each task is kept in trackInfoTask so it can be cancelled.
	    		if (item.getType().isLiveStream())
	    		{
	    			pendingTrackInfoItem = item;
	    			StreamInfoCallback callback = new StreamInfoCallback(this, item);
	    			RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
	    			trackInfoTask = task;
	    			task.execute(item.getUri());
	    		}
	    		else
	    		{
	    			pendingTrackInfoItem = item;
	    			Audio58861TrackInfoCallback callback = new Audio58861TrackInfoCallback(this, item);
	    			
		            if (item.isAsset())
		            {
		    			MetadataTask task = new MetadataTask(callback);
		    			trackInfoTask = task;

		    			try
		    			{
		    				String filename = item.getUri();
		    				String playlistFolder = (playlist != null) ? playlist.getFolder() : null;
		    				
		    				// Asset paths are relative to the playlist folder. For folder "F" and
		    				// URI "a.mp3", the file opened is "F/a.mp3"; a null or empty folder
		    				// leaves the URI unchanged.
		    				if (playlistFolder != null && !"".equals(playlistFolder))
		    					filename = playlistFolder + "/" + filename;

		    				AssetFileDescriptor fd = getAssets().openFd(filename);
		    				task.execute(fd);
		    			}
		    			catch (IOException e)
		    			{
		    				e.printStackTrace();
		    				// If the asset cannot be opened, the fetch state is cleared and the
		    				// error is shown through a posted task, after onPrepareDialog has
		    				// returned.
		    				trackInfoTask = null;
	    					pendingTrackInfoItem = null;
		    				
		    				if (uiHandler != null)
		    					uiHandler.post(new Audio58861ErrorInfoTask(this, item));
		    			}
		            }
		            else
		            {
		    			UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
		    			trackInfoTask = task;
		    			task.execute(item.getUri());
		            }
	    		}
	    	}
	    	else
	    	{
	    		// With no pending item there is nothing to fetch, so the failure task is posted
	    		// and an analytics event records the null item.
	    		if (uiHandler != null)
	    		{
					uiHandler.post(new Audio58861InfoFailedTask(this));
	    		}

		    	Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
	    	}
		}
		else if (id == ERROR_DIALOG_ID)
		{
			DialogHelper.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action provider gets its intent once, when the menu is created, from whatever
        // is playing then.
        if (shareActionEnabled)
		{
        	MenuItem actionItem = menu.findItem(R.id.share);

        	if (actionItem != null)
        	{
	    		ShareActionProvider provider =
						(ShareActionProvider)actionItem.getActionProvider();
			
	    		if (provider != null)
	    		{
					provider.setShareHistoryFileName("share_history.xml");
	    			provider.setShareIntent(createShareIntent());
	    		}
        	}
		}
        else
        {
        	menu.removeItem(R.id.share);
        }

        ActivityHelper.addCommonMenuItems(inflater, menu);
        
    	// The refresh item is kept only when needed. It is cached in refreshMenuItem so show and
    	// hide calls can swap its action view, and a spinner that was requested earlier is shown
    	// now.
    	if (refreshActionNeeded)
    	{
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		
    		if (refreshProgressPending)
    		{
    			showRefreshProgress();
    		}
    	}
    	else
    	{
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
        
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false;

		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
            {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
            }
			retVal = true;
			break;
			
		// The list position is saved first so that updateListView, after the expansion finishes,
		// puts the user back on the same rows.
		case R.id.refresh:
	    	savePlaybackState();
			expandPlaylist();
	    	Analytics.trackEvent("Audio", "Refresh", "Audio58861");
	    	Analytics.trackEvent("Audio", "Refresh", null);
			retVal = true;
			break;
			
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			retVal = true;
			break;
			
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				retVal = true;
			}
			
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				retVal = true;
			}
			
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				retVal = true;
			}
			
			break;

		case R.id.goto_current_track:
			// The list selection is the track index minus listOffset, the reverse of the
			// row-to-track mapping used elsewhere. When no current track exists, a toast explains
			// why.
			if (isServicePlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
			{
				getListView().setSelection(playlist.getCurrentIndex() - listOffset);
				retVal = true;
				break;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retVal = true;
			break;
		}

		// Actions not handled above go to the shared menu helper and then to the base class.
		if (!retVal)
			retVal = ActivityHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);

		return retVal;
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check off the correct playlist mode and repeat modes
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	
    	if (shuffleItem != null)
    	{
    		SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
    		
    		if (shuffleSubmenu != null)
    		{
    			PlayOrder mode = getPlaylistMode();
    			MenuItem modeItem = shuffleSubmenu.findItem(mode == PlayOrder.SEQUENTIAL
    					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			
    			if (modeItem != null)
    				modeItem.setChecked(true);
    		}
    	}

    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	
    	if (repeatItem != null)
    	{
    		SubMenu repeatSubMenu = repeatItem.getSubMenu();
    		
    		if (repeatSubMenu != null)
    		{
    			int repeatId;
        		RepeatMode mode = getRepeatMode();
    			
    			switch (mode)
        		{
    			case OFF:
    				repeatId = R.id.repeat_mode_off;
    				break;
    				
    			case ONE_TRACK:
    				repeatId = R.id.repeat_mode_single;
    				break;
    				
    			case ALL_TRACKS:
    				repeatId = R.id.repeat_mode_all;
    				break;
    				
    			default:
    				repeatId = R.id.repeat_mode_off;
    				break;
        		}

    			MenuItem modeItem = repeatSubMenu.findItem(repeatId);
    			
    			if (modeItem != null)
    				modeItem.setChecked(true);
    		}
    	}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The list state is saved both in the bundle and in listState, so onResume can apply it.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(KEY_LIST_STATE, listState);
		AudioItem item = pendingTrackInfoItem;

		if (item != null)
		{
			outState.putParcelable(KEY_GETTING_TRACK_INFO, item);
		}

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// The info scroll offset is saved only while the dialog shows data. Otherwise the key is
		// absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
            {
            	trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
		}
		
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY,
				refreshProgressPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable(KEY_LIST_STATE);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that a configuration change is under way; onPause sets this back to false.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	static void refreshPlaybackUi() { }
	/**
	 * Exposes the class-wide autoResume flag, which starts as true.
	 */
	static boolean getAutoResume() { return autoResume; }
	/**
	 * Drops the cache service reference, so isItemCached and the download actions treat the
	 * service as unbound.
	 */
	static void clearCacheState(Audio58861 audio) { audio.audioCacheService = null; }
	void startBlinking() { blinkTimer.start(); }
	void trimPlaylistCache() { }
	void syncPlaylist() { }
	void dismissNotifications() { }
	static boolean isCacheKept(Audio58861 audio, String path) { return audio.isItemCached(path); }
	/**
	 * Forgets the running info task and its item, so a later save no longer records a fetch in
	 * progress.
	 */
	static void refreshTrackInfoState(Audio58861 audio) { audio.trackInfoTask = null; audio.pendingTrackInfoItem = null; }
	static void resetTrackInfoScroll(Audio58861 audio) { audio.trackInfoScrollY = 0; }
	static void updateTrackInfoLayout(Audio58861 audio) { }
}
