/*
 * Handles queued requests to load, expand and save a playlist on the IntentService worker thread,
 * and holds the result in a static field shared with other code in the package. Every step writes
 * a PlaylistStatus to a field and to private SharedPreferences, so the static isLoading, isSaving
 * and isExpanding checks can report progress from any context. Outcomes are announced by
 * broadcast: loaded, not loaded, expanded, saved, or an error naming the status. onStartCommand
 * intercepts cancel requests before queuing them; it marks the service and any running file or
 * expander task as cancelled, then stops the service. An expand works only on a playlist already
 * loaded or set.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio58857_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.ixronia.HumoodAlKhudher.Audio58857.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.ixronia.HumoodAlKhudher.Audio58857.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixronia.HumoodAlKhudher.Audio58857.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixronia.HumoodAlKhudher.Audio58857.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixronia.HumoodAlKhudher.Audio58857.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixronia.HumoodAlKhudher.Audio58857.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixronia.HumoodAlKhudher.Audio58857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixronia.HumoodAlKhudher.Audio58857.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixronia.HumoodAlKhudher.Audio58857.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ixronia.HumoodAlKhudher.Audio58857.PlaylistManager.broadcast.ERROR";

	/**
	 * Fields, not locals, so the main-thread methods onStartCommand and onDestroy can reach the
	 * worker's current task; volatile makes those writes visible across threads.
	 */
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Only a cancel request sets this, and nothing in this class resets it, so afterwards every
	 * load on this instance ends as CANCELLED_LOADING and every expand as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it survives the service instance. A successful load or expand, or
	 * setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Copy of the status last written by setStatus. Broadcast builders read it, so it must be
	 * updated first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Yields a playlist only if the read succeeds, the task is neither cancelled nor failed, and
	 * the data is within the age limit. Otherwise it yields null and leaves the reason in status;
	 * a cancelled or failed read leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist foundPlaylist = null;
		
		playlistStore = new PlaylistFile();
		
		if (playlistStore != null) {
			try {
				// Captured before the read so that a slow read does not add to the measured age.
				long startMillisecs = System.currentTimeMillis();

				playlistStore.read(this, filename);
				
				boolean cancelledOrFailed = playlistStore.isCancelled() || playlistStore.isFailed();
				if (! cancelledOrFailed) {
					// Example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms
					// earlier exceeds the limit, giving STALE and null. A timestamp later than the
					// start gives a negative age and is also STALE. A limit of zero or less
					// disables the check.
					long ageInMillisecs = startMillisecs - playlistStore.timestamp;
					if ( (maxAgeInMillisecs > 0) &&
							( (ageInMillisecs < 0) || 
								(ageInMillisecs > maxAgeInMillisecs) ) ) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						foundPlaylist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			}
			catch (FileNotFoundException e) {
				// Not printed; the NOT_LOADED broadcast carries NOT_FOUND in its status extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return foundPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves and broadcasts SAVED with the filename. A null playlist, a null or empty filename, or
	 * an IOException from write leads to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist != null) && (filename != null) && ! ("".equals(filename)) ) {
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the field so onDestroy can see the writer; onDestroy skips cancelling it
			// while status is SAVING.
			playlistStore = new PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			
			try {
				playlistStore.write(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				Intent playlistOkBroadcastIntent = new Intent();
				playlistOkBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistOkBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				playlistOkBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistOkBroadcastIntent);
				// The early return reserves the code below for rejected input and failed writes.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}			
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new name as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent statusBroadcastIntent = new Intent();
		statusBroadcastIntent.setAction(BROADCAST_ERROR);
		statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Reads the current status field, so the caller must set the failure status before calling
		// this.
		statusBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			statusBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			statusBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		sendBroadcast(statusBroadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING is treated as both loading and saving, since an expand replaces the current
		// playlist and can save it afterwards.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN if no status was ever written. A stored name with no matching constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public Audio58857_PlaylistManager() {
		super("Audio58857_PlaylistManager");
	}


    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// A running save is allowed to complete; otherwise a pending or running file task is
    	// marked cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
    			playlistStore.state = TaskState.CANCELLED;
    		}
    	}

    	if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}

    	super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, data older than a day is stale; a value of zero or less
				// passes any age.
				long maxAgeInMillisecs = DateUtils.DAY_IN_MILLIS;
				if (intent.hasExtra(EXTRA_MAX_AGE)) {
					maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				}

				if ( (filename == null) || ("".equals(filename)) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
					
					// Cancellation is tested first, so a cancel during the read overrides a
					// playlist that was returned.
					boolean storeCancelled = (playlistStore != null) && playlistStore.isCancelled();
					boolean expanderCancelled = (playlistExpander != null) && playlistExpander.isCancelled();
					if ( cancelled || storeCancelled || expanderCancelled ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent playlistOkBroadcastIntent = new Intent();
							playlistOkBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistOkBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = loadedPlaylist;
							playlistOkBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistOkBroadcastIntent);
						}					
					}
					else {
						// Covers NOT_FOUND, STALE, ERROR_LOADING, and a failed read that left
						// status at LOADING; receivers tell them apart by the status extra.
						Intent playlistNotOkBroadcastIntent = new Intent();
						playlistNotOkBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotOkBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						playlistNotOkBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotOkBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistNotOkBroadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once, so a concurrent setCurrentPlaylist does not change the playlist
				// being expanded.
				final Playlist playlist = currentPlaylist;
				
				// expand the default playlist, which is currently loaded or null if not yet loaded
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.getId();
					
					// An absent id extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to the empty string, so it passes here;
					// savePlaylist then refuses it with ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(savePlaylistFilename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before the build so a cancel handled in
							// onStartCommand can reach it.
							playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());
							if (playlistExpander != null) {
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);

								expandedPlaylist = playlistExpander
										.setDescription(playlist.getDescription())
										.setSettings(playlist.getSettings())
										.setMetadata(playlist.getMetadata())
										.setExtras(playlist.getExtras())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if ( (playlistExpander != null) && (playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if ( (expandedPlaylist == null) && (status != PlaylistStatus.CANCELLED_EXPANDING) ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent playlistOkBroadcastIntent = new Intent();
							playlistOkBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistOkBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							playlistOkBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(playlistOkBroadcastIntent);
						}

						// Saving follows the EXPANDED broadcast, so receivers get EXPANDED first
						// and then SAVED or the save error.
						if (saveAfterExpanding)	{
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set before the input is validated, so a rejected save moves from SAVING to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, savePlaylistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// the cancel action will have intercepted in the onStartCommand() and handled there
			}
		}
	}
	
	/**
	 * Called on the main thread before queuing, so a cancel can act while the worker is still
	 * handling an earlier intent. The cancel intent is then passed to super and queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
