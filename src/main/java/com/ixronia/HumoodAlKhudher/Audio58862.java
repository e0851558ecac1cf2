/*
 * Shows one audio playlist as a list and drives a mini-player bar (play, pause, previous, next,
 * shuffle and repeat indicators, seek bar and elapsed and total time) through a bound
 * AudioService. When the resource arrays mark the playlist as expandable, it is loaded and
 * expanded asynchronously by Audio58862_PlaylistManager, whose broadcasts replace the playlist
 * field and hand it to the service; otherwise it is built at once from those arrays. onStart binds
 * the service and registers three broadcast receivers, and onStop saves an expandable playlist,
 * unbinds the service and unregisters the receivers, so live updates arrive only between those two
 * calls. Shuffle and repeat modes persist in a shared preferences file, while the list scroll
 * position and player state go to the activity's own preferences. Each row's context menu sets
 * sounds, shares the track, shows a track-info dialog, and controls caching and playback.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

/**
 * Acts as the click listener for every mini-player button and indicator box, and routes both row
 * taps and the play entries of the context menu into playTrack.
 */
public class Audio58862 extends SherlockListActivity implements View.OnClickListener {
	// Saving and restoring instance state
	private static final String LIST_STATE = "listState";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. GETTING_TRACK_INFO
	 * holds the AudioItem whose info was still being fetched, so a fetch cut off by recreation can
	 * be detected and the dialogs restored.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Stores refreshInProgress, which records a spinner request made while no refresh menu item
	 * existed yet, so the restored menu can still show the spinner.
	 */
	private static final String START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	// Playlist identity and storage
	public static final String PLAYLIST_FILE_NAME = "Audio58862_playlist.json";
	/**
	 * Path given to PlaylistExpander.setPath both when the fixed playlist is built in onCreate and
	 * when an empty expandable shell is built in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio58862/playlist_452696_409637_58862";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. It is sent as the max-age extra of the LOAD
	 * request on a fresh create and on restart after a save; onCreate sends 0 instead while
	 * track-info state is being restored.
	 */
	private static final long HOURS_24_IN_MILLISECS = 86400000L;

	// Dialogs
	private static final int AUDIO_FETCH_DIALOG_ID = 0;
	/**
	 * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills or starts
	 * work for.
	 */
	static final int AUDIO_TRACK_INFO_DIALOG_ID = 2;
	static final int AUDIO_GET_TRACK_INFO_DIALOG_ID = 3;

	// Context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Context-menu group ids. Each entry's item id is the row's list position, and
	 * onContextItemSelected switches on the group and adds listOffset back to that id to reach a
	 * playlist index.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_DO_NOT_CACHE = 11;
	private static final int CONTEXT_MENU_PLAY_CACHE = 12;
	private static final int CONTEXT_MENU_CACHE = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_START_OVER = 18;
	private static final int CONTEXT_MENU_DELETE_CACHE = 19;

	// AudioService actions, extras and broadcasts
	private static final String AUDIO_START_ACTION = "com.ixronia.HumoodAlKhudher.audio.action.START";
	/**
	 * Extras put on intents sent to AudioService and read from its broadcasts: the track index for
	 * PLAY requests, the player type (TYPE_NORMAL here), and the state, seek position, now-playing
	 * text and error message.
	 */
	private static final String AUDIO_TRACK_INDEX = "com.ixronia.HumoodAlKhudher.extra.TRACK_INDEX";
	private static final String AUDIO_PLAYER_TYPE = "com.ixronia.HumoodAlKhudher.extra.PLAYER_TYPE";
	private static final String AUDIO_STATE = "com.ixronia.HumoodAlKhudher.extra.STATE";
	private static final String AUDIO_SEEK_POSITION = "com.ixronia.HumoodAlKhudher.extra.SEEK_POSITION";
	private static final String AUDIO_NOW_PLAYING_TEXT = "com.ixronia.HumoodAlKhudher.extra.NOW_PLAYING_TEXT";
	private static final String AUDIO_ERROR_MESSAGE = "com.ixronia.HumoodAlKhudher.extra.ERROR_MESSAGE";
	/**
	 * Broadcast actions that the AudioServiceReceiver filter is registered for in onStart.
	 */
	private static final String AUDIO_BROADCAST_STATE_CHANGED =
			"com.ixronia.HumoodAlKhudher.broadcast.STATE_CHANGED";
	private static final String AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.ixronia.HumoodAlKhudher.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_BROADCAST_POSITION_CHANGED =
			"com.ixronia.HumoodAlKhudher.broadcast.POSITION_CHANGED";
	private static final String AUDIO_BROADCAST_TRACK_CHANGED =
			"com.ixronia.HumoodAlKhudher.broadcast.TRACK_CHANGED";
	private static final String AUDIO_BROADCAST_ERROR = "com.ixronia.HumoodAlKhudher.broadcast.ERROR";

	// SetRingtoneService extras and broadcasts
	private static final String SET_RINGTONE_AUDIO_ITEM =
			"com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_ITEM";
	/**
	 * Extras that setAsRingtone puts on the SetRingtoneService intent: the item, the playlist
	 * folder and a RingtoneManager type.
	 */
	private static final String SET_RINGTONE_AUDIO_FOLDER =
			"com.ixronia.HumoodAlKhudher.SetRingtoneService.AUDIO_FOLDER";
	private static final String SET_RINGTONE_RINGTONE_TYPE =
			"com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_TYPE";
	private static final String SET_RINGTONE_BROADCAST_RINGTONE_SET =
			"com.ixronia.HumoodAlKhudher.SetRingtoneService.RINGTONE_SET";
	private static final String SET_RINGTONE_BROADCAST_ERROR =
			"com.ixronia.HumoodAlKhudher.SetRingtoneService.ERROR";

	// PlaylistManager actions, extras and broadcasts
	private static final String PLAYLIST_MANAGER_ACTION_LOAD =
			"com.ixronia.HumoodAlKhudher.Audio58862.PlaylistManager.action.LOAD";
	/**
	 * Action strings and extras for Audio58862_PlaylistManager: LOAD reads the saved file with a
	 * max age, EXPAND rebuilds from the four resource-array ids, and SAVE writes the file named by
	 * FILENAME.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND =
			"com.ixronia.HumoodAlKhudher.Audio58862.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE =
			"com.ixronia.HumoodAlKhudher.Audio58862.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MANAGER_FILENAME =
			"com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_MAX_AGE_MILLISECS =
			"com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_FILES_RES_ID =
			"com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_TITLES_RES_ID =
			"com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID =
			"com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID =
			"com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING =
			"com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_STATUS =
			"com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
			"com.ixronia.HumoodAlKhudher.Audio58862.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.ixronia.HumoodAlKhudher.Audio58862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
			"com.ixronia.HumoodAlKhudher.Audio58862.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
			"com.ixronia.HumoodAlKhudher.Audio58862.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
			"com.ixronia.HumoodAlKhudher.Audio58862.PlaylistManager.broadcast.ERROR";

	// AudioCacheService actions and extras
	private static final String AUDIOCACHE_DOWNLOAD = "com.ixronia.HumoodAlKhudher.AudioCache.action.DOWNLOAD";
	/**
	 * Used only when no AudioCacheService instance is bound: the same download or delete request
	 * is then sent as a started-service intent carrying the URI and, for downloads, the autoplay
	 * flag.
	 */
	private static final String AUDIOCACHE_DELETE = "com.ixronia.HumoodAlKhudher.AudioCache.action.DELETE";
	private static final String AUDIOCACHE_FROM_URI = "com.ixronia.HumoodAlKhudher.extra.FROM_URI";
	private static final String AUDIOCACHE_AUTOPLAY = "com.ixronia.HumoodAlKhudher.extra.AUTOPLAY";

	// Menu
	private boolean ringtoneEnabled = true;
	/**
	 * Feature switches checked twice: once when the context menu is built and again when an entry
	 * is chosen. shareMenuEnabled decides whether the options menu keeps its share action.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Preferences
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * REPEAT_MODE and PLAYLIST_MODE live in the shared "AudioActivity" preferences file. The other
	 * four keys go to getPreferences(MODE_PRIVATE), the activity's own file, written by
	 * savePositionState and read by updateList.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String PLAYER_STATE = "playerState";
	private final static String CURRENT_TRACK = "currentTrack";
	private final static String LIST_INDEX = "listIndex";
	private final static String LIST_TOP = "listTop";

	/**
	 * Static, so every instance of this activity uses the same checker when it decides whether the
	 * action bar icon acts as Up.
	 */
	private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();

	// Menu
	private MenuItem refreshMenuItem;
	/**
	 * True when showRefreshProgress ran before refreshMenuItem existed; onCreateOptionsMenu then
	 * shows the spinner and clears the flag.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	// Playlist
	private boolean playlistExpandable;
	/**
	 * Static default of true, exposed through getAutoResume; the play paths in this class call
	 * setAutoResume(false) on the service directly.
	 */
	private static boolean autoResume = true;
	/**
	 * Package-private because PlaylistManagerReceiver and applyPlaylist replace it or read it from
	 * outside an instance method.
	 */
	Playlist playlist;
	private Parcelable listState;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlaybackSource streamType = PlaybackSource.STREAM;
	/**
	 * Reset to false in onCreate. When set, the next updateList that finds both a service and a
	 * playlist may start track 0 and then clears it.
	 */
	boolean playlistSyncPending;
	private final static int TYPE_NORMAL = 0;

	// Service binding and broadcast receivers
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Created on the main thread, so error tasks posted from onPrepareDialog run on the UI thread
	 * after the current dialog preparation returns.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection serviceConnection = new Audio58862ServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new Audio58862CacheConnection(this);
	boolean currentTimeHidden = false;

	// Blinks the elapsed time while paused
	UpdateTimer blinkTimer = new UpdateTimer(new Audio58862BlinkTask(this));

	// Progress updater for the seekbar
	Runnable progressUpdater = new Audio58862ProgressTask(this);

	// Theme
	int navigationIndex = -1;

	// Background tasks
	private CacheSyncTask58862 loadTask;
	/**
	 * Shared with helper classes in this package, so it is not private.
	 */
	PendingOperation pendingTask;

	// Services
	AudioService audioService;
	/**
	 * Both are null until their connection objects deliver a binder. Every use in this class
	 * checks for null, and the cache paths fall back to started-service intents.
	 */
	AudioCacheService audioCacheService;

	// Flag indicating whether or not we're bound to the AudioService
	boolean serviceBound = false;
	/**
	 * Guards against a second bindService call while a bind is still pending. onStop unbinds when
	 * either this flag or serviceBound is set, then clears both.
	 */
	private boolean serviceBinding = false;

	boolean pendingPlay;

	// Status text shown in the mini-player
	String statusText;

	// Track info dialog
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info fetch is pending. onSaveInstanceState saves it so a recreated
	 * activity knows the fetch was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Kept so onDestroy can cancel a running fetch with interruption.
	 */
	InfoLoadTask trackInfoTask;
	/**
	 * Created by onCreateDialog and reused by onPrepareDialog to fill fields and by
	 * onSaveInstanceState to read the scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description area. It is saved only while the dialog is showing and
	 * reset through resetTrackInfoScroll.
	 */
	int trackInfoScrollY;

	// Mini-player
	TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitleView;
	SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton playButton;

	// Background image
	private ImageView backgroundImage;

	// Toast shown when shuffle/repeat is turned on/off
	private Toast toast = null;

	/**
	 * Added to every list position to get a playlist index. In the other direction,
	 * goto_current_track subtracts it to find the row to select.
	 */
	private int listOffset;
	/**
	 * Stays -1 when the window manager has no default display.
	 */
	private int rotation = -1;

    // ----------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set first; every findViewById below depends on it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Inflate the mini-player
		ViewStub miniPlayer = (ViewStub) findViewById(R.id.music_controls);
		// The layout may lack the stub, in which case no mini-player is inflated and the button
		// lookups below return null and are skipped.
		if (miniPlayer != null) {
			miniPlayer.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id.
			miniPlayer.setInflatedId(ViewStub.NO_ID);
			// inflate() replaces the stub with the music_controls layout; a null result hides the
			// stub.
			View inflatedView = miniPlayer.inflate();
			if (inflatedView == null) {
				miniPlayer.setVisibility(View.GONE);
			} else {
				TextView frameTitle = (TextView) inflatedView.findViewById(R.id.track_title);
				if (frameTitle != null) {
					try {
						// parseColor throws IllegalArgumentException for a malformed string, so a
						// failure here leaves the title's layout color untouched.
						frameTitle.setTextColor(android.graphics.Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// ignore (leave color as-is)
					}
				}
			}
		}

		// Initialize playButton
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Initialize pauseButton
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Previous button
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Next button
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Shuffle mode button
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		// Repeat mode button
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		Analytics.initialize(this);

		// Get the selected navigation index
		if (navigationIndex == -1) {
			// Read only once per instance, while the field still holds its -1 default.
			navigationIndex = ActivityHelper.getSelectedIndex(this);
		}

		// Set up ActionBar icon and title
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			// The home icon becomes an Up button only when the checker allows it for the
			// "button_grid" setting.
			ActivityHelper.setupActionBar(bar, false, homeAsUpChecker.shouldUseHomeAsUp(this, "button_grid"));
			ActivityHelper.initNavigation(this, bar, navigationIndex);
		}

		// Context menu
		ListView listView = getListView();
		// Registering the list is what makes onCreateContextMenu receive AdapterContextMenuInfo
		// for long-pressed rows.
		registerForContextMenu(listView);

		// Background
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.audio58862_background_image);
		}
		View background = findViewById(R.id.background_frosting);
		if (background != null) {
			background.setBackgroundColor(0x7f333333);
		}

		// Restore previous instance state
		boolean restoringTrackInfo;
		// With a saved bundle, the track-info strings, status text and refresh flags are all taken
		// back before the playlist decision below, which depends on them.
		if (savedInstanceState != null) {
			// Get "Track Info" dialog data
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A restored item means a fetch was interrupted; either that or an open dialog counts
			// as restoring, which later lowers the load max age to 0.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// Restore status text and refresh menu item state
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				// setTrackTitle also stores the text back into statusText, so the value survives
				// the next save.
				setTrackTitle(statusText);
			}
			// These replace whatever defaults were set, so a refresh spinner that was pending or
			// showing can be replayed once the menu exists.
			refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_ON_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		playlistSyncPending = false;

		// When the manager is not already loading, the expandable question is decided now and
		// either an asynchronous load starts or a fixed playlist is built on the spot.
		if (!Audio58862_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio58862_track_types,
					R.array.Audio58862_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Fresh start with no track-info state passes HOURS_24_IN_MILLISECS; a restored or
				// open track-info dialog passes 0L. The loaded playlist later arrives through
				// PlaylistManagerReceiver, not here.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? HOURS_24_IN_MILLISECS : 0L);
			} else {
				// Set up a playlist from the resource arrays
				playlist = new PlaylistExpander(this)
									.setPath(PLAYLIST_ID)
										.setTracks(this,
												R.array.Audio58862_track_files,
												R.array.Audio58862_track_titles,
												R.array.Audio58862_track_descriptions,
												R.array.Audio58862_track_types
													).setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC)
														.setPlayOrder(getPlaylistMode())
															.setRepeatMode(getRepeatMode())
																.setOwnerClass(getClass().getName())
																	.build();
				// The fixed playlist is ready at once, so the adapter, saved scroll position and
				// both indicators are set up in this same call.
				updateList(listView);
				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
			}
		} else {
			// While a load is already running, a fresh start recomputes the expandable flag; a
			// recreated activity keeps the values its bundle restored.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio58862_track_types,
						R.array.Audio58862_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show progress if a refresh is already running
			if (Audio58862_PlaylistManager.isExpanding(this)) {
				// The options menu does not exist yet, so this only records refreshInProgress for
				// onCreateOptionsMenu to act on.
				showRefreshProgress();
			}
		}

		// Hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onActivityCreated(this);
		ActivityHelper2.initialize(this);

		// Get the display rotation
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			// Rotation is read once per creation.
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
			View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because the context menu is registered only on the ListView, whose rows
		// supply AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				String title = item.getTitle();
				menu.setHeaderTitle(title);
				// The item id is the raw row position, not the playlist index;
				// onContextItemSelected adds listOffset to it. The track-info entry appears only
				// when the item exists.
				menu.add(CONTEXT_MENU_TRACK_INFO,
						info.position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs isPhone(), so devices without telephony see only
			// notification, alarm and share.
			if (ringtoneEnabled && isPhone()) {
				menu.add(CONTEXT_MENU_RINGTONE, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, info.position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indices are ignored; the superclass call still runs for every tap.
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
			Analytics.trackEvent("Audio", "Play", "Audio58862");
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is built once here, so it holds the now-playing text as of menu
		// creation until the menu is rebuilt.
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider actionProvider =
						(ShareActionProvider) menuItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					Intent intent = createShareIntent();
					actionProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActivityHelper.addCommonMenuItems(inflater, menu);
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is shown now, and showRefreshProgress clears the pending flag.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				PlayOrder playlistMode = getPlaylistMode();
				int id = R.id.shuffle_mode_on;
				if (playlistMode == PlayOrder.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int id;
				RepeatMode repeatMode = getRepeatMode();
				// Any repeat value outside the three known ones falls back to checking "off".
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
				}
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			break;
		case R.id.refresh:
			// The scroll position is saved first, so updateList can restore it when the expanded
			// playlist arrives.
			savePositionState();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio58862");
			Analytics.trackEvent("Audio", "Refresh", null);
			break;
		case R.id.share:
			startActivity(createShareIntent());
			break;
		case R.id.shuffle_mode_on:
			// The shuffle entries report unhandled even after changing the mode, so
			// ActivityHelper.handleMenuItem and the superclass still see them. Shuffle applies
			// with or without a playlist, while the repeat entries act only when a playlist
			// exists.
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			itemHandled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			itemHandled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				itemHandled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				itemHandled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				itemHandled = false;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				// The row to select is the playlist's current index minus listOffset; for example,
				// index 7 with offset 0 selects row 7. The break skips the "no current track"
				// toast.
				if (audioService != null && isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					break;
				}
			}
			Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			itemHandled = false;
		}
		// Short-circuits, so ActivityHelper and the superclass see only items left unhandled
		// above.
		return itemHandled || ActivityHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case AUDIO_FETCH_DIALOG_ID:
			dialog = DialogHelper.createDialog(this);
			break;
		case AUDIO_TRACK_INFO_DIALOG_ID:
			LayoutInflater factory = LayoutInflater.from(this);
			// Inflated without a parent so it can become the dialog's content view; the reference
			// is kept for onPrepareDialog.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog =
					new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok,
										new Audio58862ClickListener(this))
									.setOnCancelListener(new Audio58862CancelListener(this))
										.create();
			break;
		case AUDIO_GET_TRACK_INFO_DIALOG_ID:
			// Indeterminate because the fetch reports no progress. Cancelling it goes through
			// Audio58862TaskCancelListener.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio58862TaskCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog, not just the first, so the fields are refilled from the
		// trackInfo strings each time the dialog is shown.
		if (id == AUDIO_TRACK_INFO_DIALOG_ID) {
			// Fill in the track information fields
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted rather than applied at once because the ScrollView
						// has not been laid out with the new text yet.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Audio58862ScrollTask(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == AUDIO_GET_TRACK_INFO_DIALOG_ID) {
			// Start fetching the track info for the selected item
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					Audio58862StreamInfoCallback callback = new Audio58862StreamInfoCallback(this, item);
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;
					Audio58862TrackInfoCallback callback = new Audio58862TrackInfoCallback(this, item);
					if (item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						try {
							String dataSource = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// Asset paths are relative to the playlist folder: folder "audio" with
							// URI "a.mp3" opens "audio/a.mp3", while a null or empty folder opens
							// "a.mp3" as given.
							if (folder != null && !"".equals(folder)) {
								dataSource = folder + "/" + dataSource;
							}
							metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(dataSource) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio58862ErrorInfoTask(this, item));
							}
						}
					} else {
						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
						trackInfoTask = urlTask;
						urlTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				if (handler != null) {
					// A null item means nothing can be fetched; the failure task is posted so it
					// runs after the dialog is prepared.
					handler.post(new Audio58862InfoFailedTask(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == AUDIO_FETCH_DIALOG_ID) {
			DialogHelper.prepareDialog(dialog);
		}
	}

	private void showRefreshProgress() {
		// With a menu item, the spinner replaces its action view and the pending flag is cleared;
		// without one, the request is remembered until onCreateOptionsMenu.
		if (refreshMenuItem != null) {
	    	refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Clears the pending flag even when no menu item exists, so a later onCreateOptionsMenu
		// does not show a stale spinner.
		refreshInProgress = false;
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();
		// Stops the blink timer so no more blink callbacks run for a destroyed activity.
		blinkTimer.stop();

		// Cancel the track info task
		if (trackInfoTask != null) {
			// cancel(true) may interrupt the running fetch, and the callback objects still hold
			// this activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		// Free the background image
		if (backgroundImage != null) {
			// Both the image and background drawables are cleared, so the view no longer holds on
			// to the large background bitmap.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onPause() {
		ActivityTracker.onActivityPaused(this);
		super.onPause();
		// Saving on every pause keeps the stored scroll position and current track up to date for
		// the next updateList.
		savePositionState();
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved list state is applied once and then dropped, so later resumes keep the current
		// scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark again.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists re-sync on restart. A status of EXPANDED triggers a full
		// re-expand, SAVED reloads the file with a 24-hour max age, and any other status does
		// nothing.
		if (playlistExpandable) {
			ActivityTracker.onActivityRestarted();
			PlaylistStatus status =
					Audio58862_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(HOURS_24_IN_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore ListView state
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save ListView state
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);

		// If there's an outstanding track info retrieval task, save the item being fetched
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}

		// Save the track info dialog contents
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog is showing;
		// otherwise the key is left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Playlist refresh state
		outState.putBoolean(START_PROGRESS_ON_ACTION_READY, refreshInProgress);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onActivityStarted(this);

		// Set up ActionBar icon and title
		ActivityHelper.selectNavigationItem(getSupportActionBar(), navigationIndex);

		// Set stream type
		streamType = PodcastPreferences.getPlaybackSource(this);

		// Bind to media playback service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(AUDIO_START_ACTION, null, this, AudioService.class);
			// TYPE_NORMAL is 0; it is also the default when the receiver reads the player type.
			intent.putExtra(AUDIO_PLAYER_TYPE, TYPE_NORMAL);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up listener for AudioService broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AUDIO_BROADCAST_STATE_CHANGED);
			filter.addAction(AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(AUDIO_BROADCAST_POSITION_CHANGED);
			filter.addAction(AUDIO_BROADCAST_TRACK_CHANGED);
			filter.addAction(AUDIO_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Set up listener for ringtone/notification/alarm sound broadcasts
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(SET_RINGTONE_BROADCAST_RINGTONE_SET);
			filter.addAction(SET_RINGTONE_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Set up listener for PlaylistManager broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
			filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar in line with the service if it is already bound; otherwise the bar
		// stays disabled.
		updateSeekBar();

		// Start analytics tracking
		Analytics.startTracking(this, "Audio");
	}

	final void updateSeekBar() {
		// Looked up again on each call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only when the service is playing this activity's playlist;
			// otherwise it is disabled and left as it is.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is read from the service only when the view reference was dropped
					// (by onStop or playTrack), which also re-finds the view.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 shows "0:00"; a position of 65000 ms with a
					// 200000 ms duration shows TimeFormat's text for each and sets progress to
					// 65000.
					if (position != -1) {
			    		seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// One progress update is posted after one second while playing.
					if (audioService.isPlaying()) {
						// If playing, keep updating the time & seekbar
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is attached on every call; setOnSeekBarChangeListener replaces
				// the previous one.
				seekBar.setOnSeekBarChangeListener(new AudioPlaybackSeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the expandable playlist
		if (playlistExpandable &&
				!Audio58862_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			// Cancelled with interruption and dropped, so no load result reaches the stopped
			// activity.
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceBound || serviceBinding) {
			// Detach from media playback service
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulling these views forces the next setTrackTitle and updateSeekBar calls to look them
		// up again.
		trackTitleView = null;
		seekBar = null;
		// Also clears any pending spinner request, so the next menu starts without one.
		hideRefreshProgress();

		ActivityTracker.onActivityStopped(this);

		// Stop analytics tracking
		Analytics.stopTracking(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean itemSelected = true;
		int index = item.getItemId();
		// The item id carries the row position; -1 (for example, items added elsewhere) goes
		// straight to the superclass.
		if (index != -1) {
			// Row 3 with listOffset 0 becomes playlist index 3.
			index += listOffset;
			int groupId = item.getGroupId();
			switch (groupId) {
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					// The share text comes from formatTrackLabel, with the app title as fallback
					// when it is empty. A missing item or playlist shows a toast instead, and no
					// activity starts.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							String message = formatTrackLabel(trackItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										ActivityHelper.getAppTitle(this, navigationIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackItem.getType().isLiveStream();
						// Storing the item before showDialog is what lets onPrepareDialog start
						// the right fetch for it.
						trackInfoItem = trackItem;
						showDialog(AUDIO_GET_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			case CONTEXT_MENU_PLAY_DO_NOT_CACHE:
				// Only remote, non-live items are acted on. A bound cache service gets the call
				// directly; otherwise a DOWNLOAD intent is sent with the URI and autoplay true.
				// The play-and-cache case differs only in passing false.
				if (playlist != null) {
					AudioItem mpItem = playlist.getItem(index);
					if (mpItem != null && mpItem.isRemote()) {
						if (!mpItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(mpItem.getUri(), false, true);
							} else {
								Intent intent = new Intent(AUDIOCACHE_DOWNLOAD,
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(AUDIOCACHE_FROM_URI, mpItem.getUri());
								intent.putExtra(AUDIOCACHE_AUTOPLAY, true);
								startService(intent);
							}
							Analytics.trackEvent("Audio", "Play", "Audio58862");
						}
					}
				}
				break;
			case CONTEXT_MENU_PLAY_CACHE:
				if (playlist != null) {
					AudioItem mpItem = playlist.getItem(index);
					if (mpItem != null && mpItem.isRemote()) {
						if (!mpItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(mpItem.getUri(), false, false);
							} else {
								Intent intent = new Intent(AUDIOCACHE_DOWNLOAD,
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(AUDIOCACHE_FROM_URI, mpItem.getUri());
								intent.putExtra(AUDIOCACHE_AUTOPLAY, false);
								startService(intent);
							}
						}
					}
				}
				break;
			case CONTEXT_MENU_CACHE:
				// Needs both the playlist and a bound cache service; with either missing, nothing
				// happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem mpItem = playlist.getItem(index);
					if (mpItem != null) {
						audioCacheService.cancelDownload(mpItem.getUri());
					}
				}
				break;
			case CONTEXT_MENU_STREAM:
				playTrack(index);
				Analytics.trackEvent("Audio", "Play", "Audio58862");
				break;
			case CONTEXT_MENU_PLAY:
				playTrack(index);
				Analytics.trackEvent("Audio", "Play", "Audio58862");
				break;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing; other rows are silently ignored. Both call updateState and
				// turn off auto-resume before sending the intent.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.updateState();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.updateState();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_MENU_START_OVER:
				// For the current track, playback seeks to 0 and the cached progress resets. For
				// any other row, only the cached progress resets, and only when the cache service
				// is bound. The rows redraw only if something was reset.
				if (audioService != null && playlist != null) {
					boolean didResetPosition = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.updateState();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getTrackUri(index), 0);
						}
						didResetPosition = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getTrackUri(index), 0);
						didResetPosition = true;
					}
					if (didResetPosition) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE_CACHE:
				// Deletes through the bound cache service or, when none is bound, through a DELETE
				// intent carrying the URI.
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(index);
					if (deleteItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(deleteItem.getUri());
						} else {
							Intent intent = new Intent(AUDIOCACHE_DELETE,
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(AUDIOCACHE_FROM_URI, deleteItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				itemSelected = super.onContextItemSelected(item);
			}
		} else {
			itemSelected = super.onContextItemSelected(item);
		}
		return itemSelected;
	}

	// ---------------------------------------------------------------------------

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio58862 audio;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to handle
		}
	}

	/**
	 * Static nested class holding an explicit reference to the activity. It is registered in
	 * onStart and unregistered in onStop, so it acts only while the activity is started.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio58862 audio;

		public AudioServiceReceiver(Audio58862 audio) {
			this.audio = audio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (audio.isPlayingThisPlaylist()) {
				if (AUDIO_BROADCAST_STATE_CHANGED.equals(action)) {
					// Get updated player state 
					String stateString = intent.getStringExtra(AUDIO_STATE);
					intent.getIntExtra(AUDIO_PLAYER_TYPE, TYPE_NORMAL);
					PlayerState state = PlayerState.valueOf(stateString);
					switch (state) {
						// Preparing: the title comes from the service, pause is shown, blinking
						// stops with the time left visible, and the bar and time go back to 0.
						case Preparing:
							if (audio.audioService != null) {
								audio.setTrackTitle(audio.audioService.getNowPlayingText());
							}
							audio.updatePlayPauseButtons(true);
							if (audio.blinkTimer != null && audio.timeCurrent != null) {
								audio.blinkTimer.stop();
								audio.timeCurrent.setVisibility(View.VISIBLE);
							}
							if (audio.seekBar != null) {
								audio.seekBar.setProgress(0);
							}
							audio.setCurrentTime("0:00");
							break;
						case Stopped:
							// Reset progress bar and time display
							if (audio.seekBar == null) {
								// The bar may be null after onStop or before updateSeekBar, so it
								// is looked up here before being reset.
								audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
							}
							if (audio.seekBar != null) {
								audio.seekBar.setProgress(0);
							}
							audio.setCurrentTime("0:00");
							audio.updatePlayPauseButtons(false);
							if (audio.blinkTimer != null && audio.timeCurrent != null) {
								audio.blinkTimer.stop();
								audio.timeCurrent.setVisibility(View.VISIBLE);
							}
							// The title is blanked on stop, except when it already shows the
							// no_track text, which is kept.
							if (audio.statusText != null && !audio.statusText.equals(
									audio.getString(R.string.no_track))) {
								audio.setTrackTitle("");
							}
							break;
						case Playing:
							// updateSeekBar restarts the one-second progress updates and refreshes
							// the max and times.
							audio.updateSeekBar();
							audio.updatePlayPauseButtons(true);
							if (audio.blinkTimer != null && audio.timeCurrent != null) {
								audio.blinkTimer.stop();
								audio.timeCurrent.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							audio.updatePlayPauseButtons(false);
							if (audio.blinkTimer != null) {
								// While paused, the elapsed time blinks; the other states stop the
								// timer and force the time visible.
								audio.blinkTimer.start();
							}
							break;
						default:
							break;
					}
					// Rows are redrawn after every state change so their per-track state stays
					// current.
					BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (AUDIO_BROADCAST_POSITION_CHANGED.equals(action)) {
					// Update progress bar and time display
					if (audio.seekBar != null) {
						// Position updates are dropped when no bar is found; the value is the seek
						// position in the same units used for setMax.
						int seekPosition = intent.getIntExtra(AUDIO_SEEK_POSITION, 0);
						audio.seekBar.setProgress(seekPosition);
						audio.setCurrentTime(TimeFormat.format(seekPosition));
					}
				} else if (AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					String text = intent.getStringExtra(AUDIO_NOW_PLAYING_TEXT);
					// Empty text shows no_track. When the service is stopped, non-empty text is
					// blanked unless the title currently shows no_track.
					if (text == null || text.length() == 0) {
						text = audio.getString(R.string.no_track);
					} else if (audio.audioService != null &&
							audio.audioService.getState() == PlayerState.Stopped) {
						if (audio.statusText != null &&
								!audio.statusText.equals(audio.getString(R.string.no_track))) {
							text = "";
						}
					}
					audio.setTrackTitle(text);
				} else if (AUDIO_BROADCAST_TRACK_CHANGED.equals(action)) {
					// Nothing to do
				} else if (AUDIO_BROADCAST_ERROR.equals(action)) {
					String message =
							intent.getStringExtra(AUDIO_ERROR_MESSAGE);
					if (message != null) {
						// Errors replace the title text; a null message is ignored.
						audio.setTrackTitle(message);
					}
				}
			}
		}
	}

	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio58862 audio;

		public PlaylistManagerReceiver(Audio58862 audio) {
			this.audio = audio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean synchronizePlaylist = false;
			String action = intent.getAction();
			if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// The sync decision is made here, before audio.playlist is replaced below. That
				// way isSamePlaylist() compares the service's playlist with the one this screen
				// showed until now. The service is switched over only if it had no playlist or was
				// already playing this one.
				if (audio.audioService != null &&
						(audio.audioService.getPlaylist() == null
								|| audio.audioService.getPlaylist().isSamePlaylist(audio.playlist))) {
					synchronizePlaylist = true;
				}
				// Modes are read from preferences before the swap, so the loaded playlist takes
				// the user's current shuffle and repeat modes and not those stored with it.
				RepeatMode repeatMode = audio.getRepeatMode();
				PlayOrder playlistMode = audio.getPlaylistMode();
				Playlist loadedPlaylist = Audio58862_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					audio.playlist = loadedPlaylist;
					audio.playlist.setRepeatMode(repeatMode);
					audio.playlist.setPlayOrder(playlistMode);
					// applyPlaylist copies the service's current index and state into the new
					// playlist before the list is rebuilt, so the right row is marked.
					applyPlaylist(audio, audio.playlist);
					audio.updateList(audio.getListView());
					audio.updateShuffleIndicator(audio.getPlaylistMode());
					audio.updateRepeatIndicator(audio.getRepeatMode());
					// The loaded playlist is written straight back through the manager.
					audio.savePlaylist();
					if (synchronizePlaylist) {
						audio.audioService.setPlaylist(audio.playlist);
						audio.audioService.updateState();
					}
					audio.updateSeekBar();
					// A playlist loaded while playback is paused restarts the blinking time.
					if (audio.audioService != null && audio.isPlayingThisPlaylist() &&
							audio.audioService.getState() == PlayerState.Paused) {
						if (audio.blinkTimer != null) {
							audio.blinkTimer.start();
						}
					}
				}
			} else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// A failed load falls back to a full expansion from the resource arrays.
				audio.expandPlaylist();
			} else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Same sync decision and swap as for a load, but without saving here, since
				// expandPlaylist asked the manager to save after expanding. The spinner is hidden
				// even when no playlist came back.
				if (audio.audioService != null &&
						(audio.audioService.getPlaylist() == null
								|| audio.audioService.getPlaylist().isSamePlaylist(audio.playlist))) {
					synchronizePlaylist = true;
				}
				RepeatMode repeatMode = audio.getRepeatMode();
				PlayOrder playlistMode = audio.getPlaylistMode();
				Playlist expandedPlaylist = Audio58862_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					audio.playlist = expandedPlaylist;
					audio.playlist.setRepeatMode(repeatMode);
					audio.playlist.setPlayOrder(playlistMode);
					applyPlaylist(audio, audio.playlist);
					audio.updateList(audio.getListView());
					audio.updateShuffleIndicator(audio.getPlaylistMode());
					audio.updateRepeatIndicator(audio.getRepeatMode());
					if (synchronizePlaylist) {
						audio.audioService.setPlaylist(audio.playlist);
						audio.audioService.updateState();
					}
				}
				audio.hideRefreshProgress();
			} else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action)) {
				// Nothing to do
			} else if (PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
				String statusString = intent.getStringExtra(PLAYLIST_STATUS);
				if (statusString != null) {
					// Of the error statuses, only ERROR_EXPANDING has an effect: it hides the
					// refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						audio.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio58862 audio;

		public SetRingtoneReceiver(Audio58862 audio) {
			this.audio = audio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!SET_RINGTONE_BROADCAST_RINGTONE_SET.equals(action)) {
				SET_RINGTONE_BROADCAST_ERROR.equals(action);
			}
		}
	}

	// ---------------------------------------------------------------------------

	private void setAsRingtone(int position, int type) {
		// Checks run in this order: external storage mounted, a playlist present, a valid index
		// with an item, the item not a live stream, and a ringtone request only on a phone. Each
		// failure shows its own toast; success starts SetRingtoneService.
		AudioItem item = null;
        // Check whether we have an external storage:
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeLabel(type)),
										Toast.LENGTH_LONG)
											.show();
					} else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG)
											.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(SET_RINGTONE_AUDIO_ITEM, item);
						intent.putExtra(SET_RINGTONE_AUDIO_FOLDER, playlist.getFolder());
						intent.putExtra(SET_RINGTONE_RINGTONE_TYPE, type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
										.show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type)),
						Toast.LENGTH_LONG)
							.show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws.
	 */
	private String getRingtoneTypeLabel(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Builds "title (artist, album, year)" using only the parts present, wrapped in the
	 * listening_to string. Title "T" with album "B" and year "Y" but no artist gives "T (B, Y)".
	 * A remote item's URI follows after one space. An empty title falls back to the URI alone,
	 * with no details.
	 */
	private String formatTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			trackLabel = item.getTitle();
			if (trackLabel == null || trackLabel.length() <= 0) {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					trackLabel = item.getUri();
				} else {
					trackLabel = "";
				}
			} else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					String info = trackLabel + " (";
					if (haveArtist) {
						info += artist;
						if (haveAlbum) {
							info += (", " + album);
						}
						if (haveYear) {
							info += (", " + year);
						}
					} else if (haveAlbum) {
						info += album;
						if (haveYear) {
							info += (", " + year);
						}
					} else if (haveYear) {
						info += year;
					}
					info += ")";
					trackLabel = info;
				}
				if (item.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += ' ';
					}
					trackLabel += item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, trackLabel);
	}

	private void setCurrentTime(String elapsed) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		// The view is looked up lazily and cached; with no mini-player the text is silently
		// dropped.
		if (timeCurrent != null) {
			timeCurrent.setText(elapsed);
		}
	}

	private void setTotalTime(String total) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(total);
		}
	}

	final void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the text is still saved and
		// compared later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// True if the file for the given URI is in the audio cache
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	private void updateList(ListView listView) {
		if (listView != null) {
			// The first call creates the adapter; later calls hand the new playlist to the
			// existing one.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio58862));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores what savePositionState wrote; with nothing stored, the list goes to row
				// 0 at offset 0.
				int index = prefs.getInt(LIST_INDEX, 0);
				int top = prefs.getInt(LIST_TOP, 0);
				ListView mListView = getListView();
				mListView.setSelectionFromTop(index, top);
			}
			if (playlistSyncPending) {
				AudioService player = audioService;
				if (player != null && playlist != null) {
					boolean isSame =
							playlist.isSamePlaylist(player.getPlaylist());
					// A pending sync starts track 0 when the player is idle, or when it is stopped
					// on a different playlist. The flag stays set until both a service and a
					// playlist are present.
					if (player.isIdle()
							|| (player.isStopped() && !isSame)) {
						playTrack(0);
					}
					playlistSyncPending = false;
				}
			}
		}
	}

	private void savePositionState() {
		ListView listView = getListView();
		int listIndex = listView.getFirstVisiblePosition();
		View child = listView.getChildAt(0);
		// listTop is the pixel offset of the first visible row. If row 5 is scrolled 20 px up, 5
		// and -20 are stored and setSelectionFromTop(5, -20) restores them.
		int listTop = (child == null ? 0 : child.getTop());
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt(LIST_INDEX, listIndex);
				ed.putInt(LIST_TOP, listTop);
				// Player state and current index are stored only when a playlist exists; the
				// scroll position is stored either way.
				if (playlist != null) {
					ed.putString(PLAYER_STATE, playlist.getPlayerState().name());
					ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The stored name defaults to OFF. The playlist, service and OFF fallbacks below are
			// reached only when no preferences object comes back.
			String name =
					prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(name);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	final PlayOrder getPlaylistMode() {
		PlayOrder playMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Same lookup as getRepeatMode, with SEQUENTIAL as the default name and last fallback.
			String name =
					prefs.getString(PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name());
			playMode = PlayOrder.valueOf(name);
		}
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.getPlayOrder();
			} else if (audioService != null) {
				playMode = audioService.getPlayOrder();
			} else {
				playMode = PlayOrder.SEQUENTIAL;
			}
		}
		return playMode;
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view =
				(ImageView) findViewById(R.id.indicator_repeat);
		// Does nothing when the layout has no indicator view; unknown modes show the repeat-off
		// image.
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (playOrder) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Apply the shuffle mode and save it to the preferences.
	 */
	private void setPlaylistMode(PlayOrder playOrder, String message) {
		if (playlist != null) {
			// Choosing SHUFFLE shuffles the local playlist again each time, even if it was already
			// in shuffle order.
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				// The service playlist is shuffled only when isIdentical reports it differs from
				// this playlist, so an order already shuffled above is not shuffled a second time.
				if (playlist == null || !servicePlaylist.isIdentical(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		// The indicator and preference change whether or not a playlist or service exists. The
		// menu path passes a null message, so no toast is shown there.
		updateShuffleIndicator(playOrder);
		SharedPreferences prefs = getSharedPreferences(
				"com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PLAYLIST_MODE, playOrder.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The service, the local playlist, the indicator and the preference are all updated, so
		// the mode survives restarts and applies to playback under way.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(
								"com.ixronia.HumoodAlKhudher.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(REPEAT_MODE, repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		// Show toast notification
		if (message != null && message.length() > 0) {
			// One Toast is created and reused; later calls change its text and show it again.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	final void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null,
				this, Audio58862_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILE_NAME);
		// The playlist itself goes through the manager's static current-playlist slot; the intent
		// carries only the file name.
		Audio58862_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private boolean isPhone() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone, so only a device reporting
		// PHONE_TYPE_NONE is treated as non-phone.
		return telephonyManager == null || telephonyManager
				.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updatePlayPauseButtons(boolean showPause) {
		boolean isPlaying = false;
		// Pause is shown only when requested and the service is playing this playlist; in every
		// other case play is shown.
		if (showPause) {
			isPlaying = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	final void expandPlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND,
						null, getApplicationContext(),
						Audio58862_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		// The expander builds an empty shell with the path, modes and owner but no tracks. The
		// manager fills it from the resource arrays named in the intent, then saves the file.
		Playlist expandablePlaylist = expander
				.setPath(PLAYLIST_ID)
						.setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC)
							.setPlayOrder(getPlaylistMode())
								.setRepeatMode(getRepeatMode())
									.setOwnerClass(getClass().getName())
										.build();
		if (expandablePlaylist != null) {
			Audio58862_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
			intent.putExtra(PLAYLIST_MANAGER_FILES_RES_ID,
					R.array.Audio58862_track_files);
			intent.putExtra(PLAYLIST_MANAGER_TITLES_RES_ID,
					R.array.Audio58862_track_titles);
			intent.putExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID,
					R.array.Audio58862_track_descriptions);
			intent.putExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID,
					R.array.Audio58862_track_types);
			intent.putExtra(PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILE_NAME);
			intent.putExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, true);
			startService(intent);
			// The spinner stays up until an EXPANDED or ERROR_EXPANDING broadcast hides it.
			showRefreshProgress();
		} else {
			// If no shell could be built, the current playlist is shown again as it is.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	private Intent createShareIntent() {
		// Message priority: the service's now-playing text (unless it is "no track") plus the URI,
		// then the playlist's current item, then the app title.
		String shareMessage = "";
		if (audioService != null && audioService.hasTrack()) {
			String nowPlayingText;
			nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track))) {
				shareMessage = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem item = audioService.getCurrentItem();
			// A remote item's URI is appended, after a space when text is already present.
			if (item != null && item.isRemote()) {
				if (shareMessage.length() > 0) {
					shareMessage += ' ';
				}
				shareMessage += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			shareMessage = formatTrackLabel(item);
		}
		if (shareMessage.length() == 0) {
			shareMessage = getString(R.string.listening_to,
					ActivityHelper.getAppTitle(this, navigationIndex));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		return intent;
	}

	/**
	 * Static and given the activity explicitly so receivers can call it. It lines up a new
	 * playlist with what the service is playing, then hands it to the service.
	 */
	static void applyPlaylist(Audio58862 audio, Playlist sourcePlaylist) {
		if (audio.audioService != null && sourcePlaylist != null) {
			Playlist servicePlaylist = audio.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// An identical service playlist skips the position search and goes straight to
				// copying state.
				if (!servicePlaylist.isIdentical(audio.playlist)) {
					// A service playing a different playlist is left alone; the method returns
					// without handing over the new one.
					if (servicePlaylist.isSamePlaylist(sourcePlaylist)) {
						int servicePlaylistPosition =
								servicePlaylist.getCurrentIndex();
						// When the service index is -1 or no longer points at its current item,
						// the item is searched for in the new playlist, first as an item and then
						// by URI. If it is found at index 4, for example, index 4 becomes current.
						if (servicePlaylistPosition == -1 ||
								!AudioItem.isSameItem(
										servicePlaylist.getItem(servicePlaylistPosition),
										audio.audioService.getCurrentItem())) {
							// Locate the service's current item in the new playlist
							AudioItem sourceItem = audio.audioService.getCurrentItem();
							if (sourceItem != null) {
								servicePlaylistPosition = sourcePlaylist.indexOf(sourceItem);
								if (servicePlaylistPosition == -1) {
									servicePlaylistPosition = sourcePlaylist.indexOfUri(sourceItem.getUri());
								}
							} else {
								servicePlaylistPosition = -1;
							}
						}
						// An index of -1 or one out of range leaves the new playlist's current
						// index unchanged.
						if (sourcePlaylist.isValidIndex(servicePlaylistPosition)) {
							sourcePlaylist.setCurrentIndex(servicePlaylistPosition);
						}
					} else {
						return;
					}
				}
				sourcePlaylist.setPlayerState(audio.audioService.getState());
			}
			// The service gets the playlist when it had none, was identical, or was the same
			// playlist; updateState follows the swap.
			audio.audioService.setPlaylist(sourcePlaylist);
			audio.audioService.updateState();
		}
	}

	final boolean isPlayingThisPlaylist() {
		boolean isSame = false;
		if (audioService != null && playlist != null) {
			// Compares by isSamePlaylist, so a reloaded or expanded copy of this playlist still
			// counts as playing it.
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				isSame = true;
			}
		}
		return isSame;
	}

	private void loadPlaylist(long maxAgeMillis) {
		Intent intent =
				new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null,
						this, Audio58862_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILE_NAME);
		// The max age chooses how old a saved file may be and still be used; onCreate passes 0
		// while restoring track-info state.
		intent.putExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS, maxAgeMillis);	
		startService(intent);
	}

	private void playTrack(int listIndex) {
		if (playlist != null) {
			// The current index is set even when no service is bound, so a later play starts from
			// it.
			playlist.setCurrentIndex(listIndex);
		}
		// The item comes from the adapter, so a list adapter must already be set when this runs.
		AudioItem item =
				(AudioItem) getListAdapter().getItem(listIndex);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.updateState();
				audioService.setAutoResume(false);
				// The playlist is pushed to the service before the PLAY intent with the chosen
				// index, and auto-resume is turned off first.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(AUDIO_TRACK_INDEX, listIndex);
				startService(intent);
				// Dropping the title view makes the next updateSeekBar read the new now-playing
				// text.
				trackTitleView = null;
				// When not bound, the play intent itself is used to bind; otherwise the bar is
				// refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updateState();
					// Playback starts at the playlist's current index, or 0 without a playlist,
					// after the playlist is handed to the service.
					startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
							.putExtra(AUDIO_TRACK_INDEX,
									playlist != null ? playlist.getCurrentIndex() : 0)
							.putExtra(AUDIO_PLAYER_TYPE, TYPE_NORMAL));
					Analytics.trackEvent("Audio", "Play", "Audio58862");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// While the service is playing this playlist, previous and next go to the service.
				// Otherwise only the local current index moves and the rows redraw; without a
				// playlist a toast is shown.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(
								TrackAdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle_box:
				PlayOrder playOrder = getPlaylistMode(); 
				String playOrderMessage = "";
				// SEQUENTIAL switches to SHUFFLE, and any other order switches to SEQUENTIAL, with
				// a matching toast.
				if (playOrder == PlayOrder.SEQUENTIAL) {
					playOrder = PlayOrder.SHUFFLE;
					playOrderMessage =
							getString(R.string.audio_shuffle_is_on);
				} else {
					playOrder = PlayOrder.SEQUENTIAL;
					playOrderMessage =
							getString(R.string.audio_shuffle_is_off);
				}
				setPlaylistMode(playOrder, playOrderMessage);
				break;
			case R.id.indicator_repeat_box:
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
				// for each step.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	static String formatTime(int time) { return TimeFormat.format(time); }

	static void updateCurrentTimeText(Audio58862 audio, String time) { audio.setCurrentTime(time); }

	static void refreshPlayerState() { }

	/**
	 * Returns the static flag, which starts true and is never written in this class.
	 */
	static boolean getAutoResume() { return autoResume; }

	/**
	 * Starts the blink timer for the given activity so the paused elapsed time blinks.
	 */
	static void syncPausedState(Audio58862 audio) { audio.blinkTimer.start(); }

	static void startSeekUpdates(Audio58862 audio) { }

	static void startProgressUpdates(Audio58862 audio) { }

	static void onConnectionReady(Audio58862 audio) { }

	/**
	 * Drops the cache-service reference, after which cache actions fall back to started-service
	 * intents.
	 */
	static void clearCacheState(Audio58862 audio) { audio.audioCacheService = null; }

	/**
	 * An item counts as protected when its cached file exists; see isCached.
	 */
	static boolean isItemProtected(Audio58862 audio, String uri) { return audio.isCached(uri); }

	/**
	 * Clearing both fields means onSaveInstanceState no longer saves a pending fetch.
	 */
	static void refreshTrackInfoState(Audio58862 audio) {
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
	}

	/**
	 * Resets the saved scroll so the next display of the description starts at the top.
	 */
	static void resetTrackInfoScroll(Audio58862 audio) { audio.trackInfoScrollY = 0; }

	static void updateTrackInfoLayout(Audio58862 audio) { }
}
