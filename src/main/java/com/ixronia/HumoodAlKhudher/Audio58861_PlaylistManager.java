/*
 * A background service that loads, expands and saves one shared playlist, runs queued requests one
 * after another and reports each result by broadcast. onHandleIntent branches on the action: LOAD
 * reads a stored file and accepts it only if it is within a maximum age, EXPAND rebuilds the
 * current playlist with tracks from four string-array resources, and SAVE writes the current
 * playlist out. The static currentPlaylist carries the result of one request to the next, so
 * EXPAND and SAVE act on whatever LOAD, EXPAND or setCurrentPlaylist last stored. setStatus keeps
 * the status in a field and in a preferences file, and the static readStatus-based queries read it
 * back from there. CANCEL is handled in onStartCommand on the main thread, where it can reach a
 * task that is already running.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio58861_PlaylistManager extends IntentService
{
	/**
	 * Most recent value passed to setStatus and reported in error broadcasts. It is volatile
	 * because the main thread reads it in onStartCommand and onDestroy while the worker thread
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * File task for the latest load or save, held in a field so that onStartCommand and onDestroy
	 * can set its state to CANCELLED.
	 */
	private volatile PlaylistFile   fileStore;
	private volatile PlaylistExpander   expander;
	
	/**
	 * Set to true by CANCEL and never reset here, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	// Playlist shared between requests handled by this service
	private static Playlist currentPlaylist; 

	public Audio58861_PlaylistManager()
	{
		super("Audio58861_PlaylistManager");
	}

	/**
	 * Returns null until a load, an expand or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	
	/**
	 * Gives back the stored playlist when the read neither failed nor was cancelled and the file
	 * is at most ttlMilliseconds old, and null otherwise. Example: with a ttl of 60000, a file
	 * stored 30000 ms ago is FRESH and one stored 120000 ms ago is STALE. A negative age, from a
	 * timestamp ahead of now, is STALE unless the ttl is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long ttlMilliseconds)
	{
		Playlist loadedPlaylist = null;
		
		fileStore = new PlaylistFile();
		
		if(fileStore != null)
		{	
			try
			{
				// Read before the file so that the read's own duration is not counted in the age.
				long now = System.currentTimeMillis();
				
				fileStore.read(this, filename);
				
				// If the read reports failure without an exception, no status is set here and
				// LOADING remains.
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
	 * Gives UNKNOWN when setStatus has never stored a value. valueOf throws
	 * IllegalArgumentException for stored text that is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPrefTable = context.getSharedPreferences("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager", MODE_PRIVATE); 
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
	 * An EXPANDING status makes both isLoading and isSaving true, since an expand replaces
	 * currentPlaylist and may end by saving.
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
	 * On success, sends PLAYLIST_SAVED carrying the filename. A null playlist, a null or empty
	 * filename, or a failed write leads to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if( (playlist == null) || (filename == null) || ("".equals(filename)) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);	
			return;
		}
		
		// Setting SAVING before the write makes onDestroy skip cancelling the file task during the
		// write.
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
			
			broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
		// The field is set first because broadcastError, called right after setStatus in each
		// error path, reads status.name().
		status = newStatus;
		
		// persist the status so that other components can query it
		final SharedPreferences sharedPrefTable = getSharedPreferences("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager", MODE_PRIVATE); 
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
	 * The filename and playlist id extras appear only when they are non-null; the status name is
	 * sent every time.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.ERROR");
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
	 * Called on the main thread as each intent arrives, while queued requests wait for
	 * onHandleIntent on the worker thread. This is why a CANCEL can act on a load or expand that
	 * is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if( (intent != null) && ("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.action.CANCEL".equals(intent.getAction())) )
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
			
			// Stopping the service triggers onDestroy, which cancels tasks that are still pending
			// or running.
			stopSelf();
		}
		
		// The CANCEL intent is still handed on, and onHandleIntent ignores it if it is ever
		// delivered.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING)  // don't interrupt a save in progress
		{
			// A file task that has already finished is left untouched; only a pending or running
			// one is cancelled.
			if( (fileStore != null) && ((fileStore.isPending() == true) || (fileStore.isRunning() == true)) )
			{
				fileStore.state = TaskState.CANCELLED;
			}
		}
		
		// Unlike the file task, the expander is cancelled even while the status is SAVING.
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
			
			if("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String  filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
				// Falls back to one day, 86400000 ms. A zero or negative value disables the age
				// check.
				final long  ttlMilliseconds = intent.getLongExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if( (filename != null) && (!("".equals(filename))) )
				{
					Playlist loadedPlaylist = loadPlaylist(filename, ttlMilliseconds);

					// Evaluated once the read is over. A CANCEL during the read discards even a
					// loaded playlist and reports CANCELLED_LOADING, leaving currentPlaylist
					// unchanged. A cancelled expander from a previous EXPAND also triggers this
					// branch.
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
								
								broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before sending, so a receiver that calls
								// getCurrentPlaylist gets the newly loaded playlist.
								currentPlaylist = loadedPlaylist; 
								
								broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// status was set by loadPlaylist()
							
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							
							// Usually the STALE, NOT_FOUND or ERROR_LOADING set by loadPlaylist.
							// It is LOADING after a failure that threw nothing, and FRESH if
							// toPlaylist gave null.
							broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(broadcastIntent);
						}
					}
				}							
				else
				{
					// The FILENAME extra was null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else 
			if("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING); 

				Playlist playlistToExpand = currentPlaylist;
				
				if(playlistToExpand != null)
				{
					final String playlistId = playlistToExpand.getId();
					
					// Each extra must be a string-array resource id. A missing one defaults to 0,
					// which is not a valid id, and getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId =  intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID",  0); 
					final int titlesResId = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =  intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0); 
					
					final String  filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
					
					// A null filename is not equal to the empty string, so it passes here;
					// savePlaylist then reports ERROR_SAVING.
					final boolean  saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true);
					
					Playlist expandedPlaylist = null;
					
					// Covers a CANCEL that arrived before this request began, so nothing is built.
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
							// Stored in a field so that onStartCommand can cancel it while build
							// is still running.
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
					
					// A cancel during the build takes precedence over any returned playlist, and
					// currentPlaylist is left as it was.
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

								broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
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
			if("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING); 
				
				// Writes whatever currentPlaylist holds; with no playlist stored, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME"));
			}
			else
			if("com.ixronia.HumoodAlKhudher.Audio58861.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}		
	}
}
