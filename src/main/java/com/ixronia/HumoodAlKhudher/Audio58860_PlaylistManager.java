/*
 * Loads, expands and saves one shared playlist in the background, handling queued requests one at
 * a time and reporting each outcome by broadcast. onHandleIntent dispatches on the intent action:
 * LOAD reads a stored file and keeps it only if it is younger than a maximum age, EXPAND rebuilds
 * the current playlist with tracks from four string-array resources, and SAVE writes the current
 * playlist to a file. The static currentPlaylist links these steps, so EXPAND and SAVE work on
 * whatever the last LOAD, EXPAND or setCurrentPlaylist call stored. Every status change goes
 * through setStatus, which also writes it to a preferences file so that readStatus, isLoading,
 * isExpanding and isSaving can query it from other components. CANCEL is acted on in
 * onStartCommand, so it can reach work that is already running.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio58860_PlaylistManager extends IntentService
{
	/**
	 * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast report
	 * its name. It is volatile because onStartCommand and onDestroy read it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * File task of the latest load or save, kept in a field so that onStartCommand and onDestroy
	 * can mark it CANCELLED from the main thread.
	 */
	private volatile PlaylistFile   fileStore;
	private volatile PlaylistExpander   expander;
	
	/**
	 * Set by a CANCEL request and never cleared in this class, so it stays set for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	// Playlist shared between requests handled by this service
	private static Playlist currentPlaylist; 

	public Audio58860_PlaylistManager()
	{
		super("Audio58860_PlaylistManager");
	}

	/**
	 * Null until a load, an expand or setCurrentPlaylist stores a playlist; receivers of
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED read the new playlist here.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	
	/**
	 * Returns the stored playlist only when the read was neither cancelled nor failed and the
	 * file's timestamp is no more than ttlMilliseconds old; otherwise returns null. Example: with
	 * a ttl of 86400000, a file written 3600000 ms ago is FRESH and one written 90000000 ms ago is
	 * STALE. A timestamp later than now makes timeLapsed negative, which also counts as STALE
	 * unless the ttl is non-positive.
	 */
	private Playlist loadPlaylist(String filename, long ttlMilliseconds)
	{
		Playlist loadedPlaylist = null;
		
		fileStore = new PlaylistFile();
		
		if(fileStore != null)
		{	
			try
			{
				// Taken before the read, so the time the read takes does not add to the file's
				// age.
				long now = System.currentTimeMillis();
				
				fileStore.read(this, filename);
				
				// A read that reports failure without throwing sets no status here, so the status
				// stays at the caller's LOADING.
				if( (fileStore.isCancelled() == false) && (fileStore.isFailed() == false) )
				{
					long timeLapsed = now - fileStore.timestamp;
						 
					// a non-positive ttl means the stored playlist never goes stale
					if( (ttlMilliseconds <= 0) || ((timeLapsed >= 0) && (timeLapsed <= ttlMilliseconds)) )
					{
						loadedPlaylist = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE); 
					}
				}
			}
			catch(FileNotFoundException f) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) 
			{ 
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Returns the value last stored by setStatus, or UNKNOWN if nothing has been stored yet.
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPrefTable = context.getSharedPreferences("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager", MODE_PRIVATE); 
		if(sharedPrefTable != null)
		{
			String key = "STATUS";	
			if(sharedPrefTable.contains(key))
			{
			 	playlistStatus = PlaylistStatus.valueOf( sharedPrefTable.getString(key, PlaylistStatus.UNKNOWN.name()) );
			}
		}
		return playlistStatus;
	}

	/**
	 * EXPANDING makes both isLoading and isSaving true, because an expand replaces currentPlaylist
	 * and can end with a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; } 
			

	/**
	 * Writes the playlist to the file and sends PLAYLIST_SAVED with the filename. A null playlist,
	 * a null or empty filename, or an IOException sets ERROR_SAVING and sends the ERROR broadcast
	 * instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if( (playlist == null) || (filename == null) || ("".equals(filename)) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);	
			return;
		}
		
		// Set before the write so that onDestroy leaves the file task alone while it runs.
		setStatus(PlaylistStatus.SAVING);
		
		fileStore = new PlaylistFile(playlist);
		if(fileStore == null)
		{
			return;
		}
		
		try 
		{
			fileStore.write(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			
			broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename); 
			
			sendBroadcast(broadcastIntent);
		}
		catch(IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	private void setStatus(PlaylistStatus newStatus)
	{
		// The in-memory field is updated first because each error path calls broadcastError, which
		// reads status.name(), straight after this method.
		status = newStatus;
		
		// persist the status so that other components can query it
		final SharedPreferences sharedPrefTable = getSharedPreferences("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager", MODE_PRIVATE); 
		if(sharedPrefTable != null)
		{
			SharedPreferences.Editor editor = sharedPrefTable.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit(); // synchronous
			}
		}
	}


	/**
	 * filename and playlistId are attached only when they are non-null, so receivers must treat
	 * both extras as optional; the status extra is always present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}
	

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread for each intent as it arrives, while onHandleIntent runs requests in
	 * order on a worker thread. Handling CANCEL here lets it reach a load or expand that is
	 * already in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if( (intent != null) && ("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.action.CANCEL".equals(intent.getAction())) )
		{
			cancelled = true;
			
			if(fileStore != null)
			{
				fileStore.state = TaskState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which cancels any pending or running tasks.
			stopSelf();
		}
		
		// The CANCEL intent is still passed on, and onHandleIntent treats it as a no-op if it gets
		// there.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING)  // don't interrupt a save in progress
		{
			// Only a pending or running file task is marked cancelled; a finished task keeps its
			// state.
			if( (fileStore != null) && ((fileStore.isPending() == true) || (fileStore.isRunning() == true)) )
			{
				fileStore.state = TaskState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the current status is, including SAVING.
		if((expander != null) && ((expander.isPending() == true) || (expander.isRunning() == true)) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{	
			final String action = intent.getAction();
			
			if("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String  filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, one day. Passing 0 or a negative value
				// accepts a file of any age.
				final long  ttlMilliseconds = intent.getLongExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if( (filename != null) && (!("".equals(filename))) )
				{
					Playlist loadedPlaylist = loadPlaylist(filename, ttlMilliseconds);

					// Checked after the read returns. A CANCEL that arrived during the read turns
					// any result, even a loaded playlist, into CANCELLED_LOADING, and
					// currentPlaylist is left unchanged. A cancelled expander left over from an
					// earlier EXPAND also counts.
					if((cancelled == true) || ((fileStore != null) && (fileStore.isCancelled() == true)) || ((expander != null) && (expander.isCancelled() == true)))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}	
					else
					{
						if(loadedPlaylist != null)
						{
							if(loadedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = loadedPlaylist; 
								
								broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// status was set by loadPlaylist()
							
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							
							// Usually STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
							// It is LOADING if the read failed without throwing, and FRESH if
							// toPlaylist returned null.
							broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(broadcastIntent);
						}
					}
				}							
				else
				{
					// Reached when the FILENAME extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else 
			if("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING); 

				Playlist playlistToExpand = currentPlaylist;
				
				if(playlistToExpand != null)
				{
					final String playlistId = playlistToExpand.getId();
					
					// All four extras must name string-array resources. A missing extra defaults
					// to 0, which is not a valid resource id, and getStringArray throws
					// Resources.NotFoundException for it.
					final int filesResId =  intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID",  0); 
					final int titlesResId = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =  intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0); 
					
					final String  filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
					
					// A null filename passes this empty-string test; savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean  saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true);
					
					Playlist expandedPlaylist = null;
					
					// A CANCEL received before this request started ends it here, before anything
					// is built.
					if(cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
					}
					else if(playlistToExpand != null)
					{
						Resources resources = this.getResources();
						if(resources != null)
						{
							// Kept in a field so that a CANCEL arriving during build can reach it
							// through onStartCommand.
							expander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getName()) ;
							if(expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId); 
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expandedPlaylist = expander
								.setDescription(playlistToExpand.getDescription())
								.setAuthor(playlistToExpand.getAuthor())
								.setCreationTime(playlistToExpand.getCreationTime())
								.setCoverImage(playlistToExpand.getCoverImage())
								.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during the build overrides any playlist it returned, so
					// currentPlaylist stays as it was.
					if( (expander != null) && (expander.isCancelled() == true) ) // eg: expanding was cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							if(expandedPlaylist != null)
							{
								// expanded successfully : 
								
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
								currentPlaylist = expandedPlaylist; 
								
								broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
								sendBroadcast(broadcastIntent);
							}
							
							// Saves upon successful Expanding, if flag is set
							
							if(saveAfterExpanding == true)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else if(status != PlaylistStatus.CANCELLED_EXPANDING)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else
			if("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING); 
				
				// Saves currentPlaylist as it stands now; if none is stored, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME"));
			}
			else
			if("com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}		
	}
}
