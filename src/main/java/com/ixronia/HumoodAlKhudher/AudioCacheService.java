package com.ixronia.HumoodAlKhudher;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Download cache Android Service
 *
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * Cache map
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	//-------------- Download management
	/**
	 * Handler created on the service thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * FileDownloader receiver
	 */
	private FileDownloaderReceiver downloaderReceiver;

	//-------------- Cache Saver 
	
	/**
	 * Name of the currently loaded cache file.
	 */
	String cacheFile = "";
	/**
	 * Cache store event listener.
	 */
	CacheListener listener;
	/**
	 * When the cacheFile variable must be set to different value, this field holds this value while
	 * first save, then load operations complete.
	 * If the empty string (default value), this means no further operation will happen.
	 */
	String pendingFile = "";
	/**
	 * True if saver is waiting for completion
	 */
	boolean saving;
	/**
	 * Currently saved file.
	 */
	String savingFile;
	/**
	 * Receiver instance for AudioCacheSaver
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Save the cache.
	 * @param filename file name of the saved content
	 */
	private void saveCache(String filename) {
		// A save already running for the same file is not started again. savingFile is cleared
		// when SAVED, CANCELLED or ERROR arrives for that name. Null or empty names are ignored.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent saver = new Intent(this, AudioCacheSaver.class);
			// The cast needs the store to be an AudioCacheMap, because the whole map is sent to
			// the saver as an intent extra.
			saver.putExtra("com.ixronia.HumoodAlKhudher.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saver.putExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME", filename);
			// The flags are set before the saver starts, so the receiver can match the result
			// broadcast against savingFile.
			saving = true;
			savingFile = filename;
			startService(saver);
		}
	}
	// -------------- Cache Loader
	/**
	 * True if loader is currently loading.
	 */
	boolean loading;
	/**
	 * The loading file name.
	 */
	String loadingFile;
	/**
	 * Receiver instance for AudioCacheLoader.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Start loading the given file. 
	 * @param filename the file name the cache will be loaded from.
	 */
	final void startLoading(String filename) {
		// A load already running for the same file is not restarted. loadingFile is cleared when
		// LOADED, CANCELLED or ERROR comes back for that name.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(loader);
			// Once the pending file has started loading it is no longer pending, so the saver
			// receiver will not load it a second time.
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	/**
	 * Switch to the cache stored in the given file. If no cache file is set yet, the given file is loaded
	 * immediately. Otherwise, if the file differs from the current one, it becomes the pendingFile and the
	 * current cache is saved into cacheFile; the pendingFile is loaded when the save operation ends.
	 * @param filename the file name.
	 */
	public final void switchCache(String filename) {
		if (filename != null && filename.length() > 0) {
			// With no current cache file there is nothing to save first, so the load starts at
			// once.
			if (cacheFile == null || cacheFile.length() == 0) {
				// most likely, first call after create
				startLoading(filename);
			} else {
				// The order is save first, then load. The saver receiver starts loading
				// pendingFile once the save of cacheFile ends, whether it succeeded, was cancelled
				// or failed.
				if (!filename.equals(cacheFile)) {
					pendingFile = filename;
					// If a save of cacheFile is already running, saveCache does nothing, and
					// pendingFile is picked up when that save ends.
					saveCache(cacheFile);
				} else {
					// Asking for the file that is already current drops any earlier pending
					// switch.
					pendingFile = "";
				}
			}
		}
	}
	
	//--------------------------------------- Broadcasts
	/**
	 * Broadcast the item has been downloaded.
	 * @param fromUri the source URI
	 * @param toPath the local file path
	 * @param autoplay the item should play after download
	 */
	final void broadcastDownloaded(final String fromUri, final String toPath, boolean autoplay) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.TO_PATH", toPath);
		broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", autoplay);
		
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Notify about an error with the given file value.
	 * @param filename the value sent as the error file
	 */
	final void broadcastFileError(String filename) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ixronia.HumoodAlKhudher.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FILE", filename);
		sendBroadcast(errorIntent);
	}

	/**
	 * Notify the operation has been cancelled.
	 * @param filename the filename
	 */
	final void broadcastCancelled(String filename) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.ixronia.HumoodAlKhudher.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME", filename);
		sendBroadcast(cancelledIntent);
	}

	/**
	 * Cache has been loaded.
	 * @param filename the filename which is loaded.
	 */
	final void broadcastLoaded(String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.ixronia.HumoodAlKhudher.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME", filename);
		sendBroadcast(loadedIntent);
	}

	/**
	 * Cache has been saved.
	 * @param filename the file name
	 */
	final void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.ixronia.HumoodAlKhudher.AudioCache.broadcast.SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME", filename);
		sendBroadcast(savedIntent);
	}

	/**
	 * An item has been deleted.
	 * @param fromUri the URI path of the item which has been deleted
	 * @param toPath file path
	 */
	final void broadcastDeleted(final String fromUri, final String toPath) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.ixronia.HumoodAlKhudher.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", fromUri);
		deletedIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.TO_PATH", toPath);
		sendBroadcast(deletedIntent);
	}

	/**
	 * Start a download.
	 * If not overwrite and the item is cached and its file exists, then it
	 * broadcasts ALREADY_IN_CACHE. Otherwise it starts a new download.
	 * 
	 * @param fromUri the URI to download
	 * @param overwrite if the item should be downloaded even if is in the cache
	 * @param autoplay auto-play after download completes
	 * @return True if the download has been started
	 */
	public final boolean downloadItem(final String fromUri, boolean overwrite, boolean autoplay) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// An item is only reported as ALREADY_IN_CACHE if its file still exists. If the file
			// is gone, the item falls through and is downloaded again.
			if (!overwrite && cache.isItemCached(fromUri)) {
				// check if the file exists
				String file = cache.getItemPath(fromUri);
				File cachedFile = new File(file);
				if (cachedFile.exists()) {
					// The item is marked READY and reported with its stored path, and no download
					// starts.
					cache.setItemStatus(fromUri, CacheState.READY);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
					broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.TO_PATH", file);
					broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);

					// Returns true even though nothing was downloaded, because the item is already
					// available.
					return true;
				}
			}
			// When StorageUtils.isWritable() is false nothing is queued, and the method returns
			// false.
			if (StorageUtils.isWritable()) {
				// QUEUED is set before the downloader starts. The DOWNLOADING broadcast handled by
				// FileDownloaderReceiver moves the item on from there.
				cache.setItemStatus(fromUri, CacheState.QUEUED);
				// create parent directories
				File cacheDir = new File(cache.getCacheFolder());
				// The mkdirs result is not checked. It is false both on failure and when the
				// directory already exists.
				cacheDir.mkdirs();

				String fileName = cache.generateFileName(fromUri);
				// The path is stored before the download starts, so the downloader and the
				// receivers refer to the same target file.
				cache.setItemPath(fromUri, fileName);

				Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
				downloader.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", fromUri);
				downloader.putExtra("com.ixronia.HumoodAlKhudher.extra.TO_PATH", cache.getItemPath(fromUri));
				downloader.putExtra("com.ixronia.HumoodAlKhudher.extra.ACCEPT_HEADER", "audio/*");
				downloader.putExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", autoplay);
				// The overwrite argument only decides whether the cache check above is skipped.
				// The downloader itself always receives false.
				downloader.putExtra("com.ixronia.HumoodAlKhudher.extra.OVERWRITE", false);

				// This list holds the MIME types the downloader is told not to accept for this
				// item.
				ArrayList<String> unacceptable = new ArrayList<String>();
				// we don't want a type "text/html"
				unacceptable.add("text/html");

				downloader.putStringArrayListExtra("com.ixronia.HumoodAlKhudher.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(downloader);
			
				return true;
			}
		}
		return false;
	}
	/**
	 * Broadcast the downloading started.
	 * @param fromUri the source URI
	 * @param toPath the target local file path
	 */
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.TO_PATH", toPath);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Notify about an error.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ixronia.HumoodAlKhudher.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE value is sent, so receivers of ERROR always find the extra present.
		errorIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FILE", "");
		sendBroadcast(errorIntent);
	}

	/**
	 * Broadcast status change
	 * @param fromUri the source URI of the item
	 * @param cacheState the state of the item
	 */
	final void broadcastStatusChange(String fromUri, CacheState cacheState) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.ixronia.HumoodAlKhudher.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state goes out as its enum name, for example "READY", which CacheState.valueOf can
		// turn back into the constant.
		statusIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.STATUS", cacheState.name());
		statusIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FILE", fromUri);
		sendBroadcast(statusIntent);
	}

	/**
	 * Notify about an error.
	 * @param fromUri the URL which caused the error
	 * @param message the Error message
	 */
	final void broadcastErrorMessage(final String fromUri, String message) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ixronia.HumoodAlKhudher.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.ixronia.HumoodAlKhudher.extra.FILE", fromUri);
		sendBroadcast(errorIntent);
	}

	/**
	 * Cancel the download process for the given item.
	 * @param fromUri the source URI of the item
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheState state = cache.getStatus(fromUri);
			// Only an item in DOWNLOADING gets a cancel request. QUEUED and all other states are
			// left unchanged.
			if (state == CacheState.QUEUED) {
				// queued items are not cancelled
			} else
			if (state == CacheState.DOWNLOADING) {
				// The cancel is sent to FileDownloader as an action. The item only becomes
				// CANCELLED when the matching broadcast reaches FileDownloaderReceiver.
				Intent cancel = new Intent("com.ixronia.HumoodAlKhudher.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", fromUri);
				startService(cancel);
			}
		}
	}
	
	@Override
	public final CacheItem getItem(String fromUri)
	{
		// Each delegating method here returns an empty default once onDestroy has set cache to
		// null.
		return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
	}
	@Override
	public final String getCacheFolder() {
		return (cache != null) ? cache.getCacheFolder() : "";
	}
	@Override
	public final void setListener(CacheListener listener) {
		// The listener is only kept in this field. The wrapped store gets its own listener in
		// onCreate.
		this.listener = listener;
	}
	@Override
	public final void setItemProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setItemProgress(fromUri, progress);
		}
	}

	@Override
	public final void setItemStatusProgress(final String fromUri, final int progress, CacheState state) {
		if (cache != null) {
			cache.setItemStatusProgress(fromUri, progress, state);
		}
	}

	@Override
	public final void setItemStatus(String fromUri, CacheState state) {
		if (cache != null) {
			cache.setItemStatus(fromUri, state);
		}
	}

	@Override
	public final void setItemPath(String fromUri, String path) {
		if (cache != null) {
			cache.setItemPath(fromUri, path);
		}
	}

	@Override
	public final void setItemComplete(String fromUri, boolean complete) {
		if (cache != null) {
			cache.setItemComplete(fromUri, complete);
		}
	}
	@Override
	public final boolean containsItem(String fromUri) {
		return (cache != null) ? cache.containsItem(fromUri) : false;
	}
	@Override
	public final boolean isItemCached(String fromUri) {
		return (cache != null) ? cache.isItemCached(fromUri) : false;
	}
	@Override
	public final CacheState getStatus(String fromUri) {
		return (cache != null) ? cache.getStatus(fromUri) : CacheState.NONE;
	}
	@Override
	public final String getItemPath(String fromUri) {
		return (cache != null) ? cache.getItemPath(fromUri) : "";
	}
	@Override
	public final String getItemName(String fromUri) {
		return (cache != null) ? cache.getItemName(fromUri) : "";
	}
	@Override
	public final String generateFileName(String fromUri) {
		return (cache != null) ? cache.generateFileName(fromUri) : "";
	}
	
	/**
	 * Delete the given item.
	 * @param fromUri the source URI
	 */
	public final boolean deleteItem(final String fromUri) {
		// Returns false when StorageUtils.isWritable() is false or the item is not cached. For a
		// cached item it returns true, even when the path is empty and nothing is deleted.
		if (cache != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isWritable() && cache.isItemCached(fromUri)) {
			final String path = cache.getItemPath(fromUri);
			if (path != null && path.length() > 0) {
				// check the file existence.
				final File file = new File(path);
				if (file.exists()) {
					DeleteCallback callback = new DeleteCallback(this, fromUri, path);
					
					DeleteTask task = new DeleteTask(callback);
					task.execute(path);
				} else {
					// The file is already missing, so only the entry is reset, to incomplete and
					// READY.
					cache.setItemComplete(fromUri, false);
					cache.setItemStatus(fromUri, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Register a receiver for broadcasts sent from within this application.
	 * @param receiver the receiver
	 * @param filter the intent filter
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The overload with an export flag exists from TIRAMISU on. RECEIVER_NOT_EXPORTED keeps
		// other apps from delivering broadcasts to these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	// Service related operations.
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onCreate() {
		// A fresh map replaces a missing store or the EMPTY instance, so the listener and item
		// setters never write into EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		AudioCacheMap.context = getApplicationContext();
		// Each receiver is registered only while its field is null, which avoids a double
		// registration. onDestroy unregisters each one and sets its field back to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixronia.HumoodAlKhudher.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixronia.HumoodAlKhudher.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixronia.HumoodAlKhudher.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The flags start cleared, so the duplicate checks in saveCache and startLoading
				// accept the first request.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixronia.HumoodAlKhudher.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixronia.HumoodAlKhudher.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixronia.HumoodAlKhudher.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save. As a result, that save's SAVED
		// broadcast is not handled and no pending load starts.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// savingFile is cleared so the final saveCache call is not skipped as a duplicate of a
			// save still in progress.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// save the cache
		saveCache(cacheFile);
		// The listener is removed and the cache released only after the save intent has been built
		// from the map.
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM do nothing beyond making sure the service is running.
		if (action.equals("com.ixronia.HumoodAlKhudher.AudioCache.action.START")) {
			
		} else if (action.equals("com.ixronia.HumoodAlKhudher.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// A missing or empty FILENAME falls back to the default cache file. LOAD_CACHE
				// uses the same default.
				filename = "com.ixronia.HumoodAlKhudher_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.ixronia.HumoodAlKhudher.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.ixronia.HumoodAlKhudher_cache.dat";
			}
			startLoading(filename);
		} else if (action.equals("com.ixronia.HumoodAlKhudher.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.ixronia.HumoodAlKhudher.AudioCache.action.DOWNLOAD")) {
			downloadItem(intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI"), 
					intent.getBooleanExtra("com.ixronia.HumoodAlKhudher.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", false));
		} else if (action.equals("com.ixronia.HumoodAlKhudher.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI"));
		}
		// With START_NOT_STICKY, a killed service is not restarted until a new start request
		// arrives.
		return START_NOT_STICKY;
	}

}
