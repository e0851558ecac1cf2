/*
 * Applies loader results to the cache service's shared fields. A result counts only when its file
 * name equals service.loadingFile, so late results for a file the service has moved away from are
 * dropped. Each accepted result clears loading and loadingFile after the service's own broadcast
 * is sent.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Intent receiver for AudioCacheLoader broadcasts
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	/**
	 * The service whose fields this receiver updates.
	 */
	final AudioCacheService service;
	
	public AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ixronia.HumoodAlKhudher.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME");
			// load cache map
			if (filename != null && filename.equals(service.loadingFile)) {
				// cacheFile and cache are replaced together, and only when the result matches the
				// file being loaded.
				service.cacheFile = filename;
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.ixronia.HumoodAlKhudher.extra.AUDIO_CACHE");
				// A load that finishes for the pending file also satisfies that pending request,
				// so it is cleared here.
				if (filename.equals(service.pendingFile)) {
					service.pendingFile = "";
				}
				// The loaded map replaces the whole store and has no listener of its own yet, so
				// one is attached before anyone is notified.
				service.cache.setListener(new LoadedCacheListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else
		if ("com.ixronia.HumoodAlKhudher.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME");
			// A cancelled load leaves cacheFile and cache untouched. Only the loading flags are
			// reset.
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else			
		if ("com.ixronia.HumoodAlKhudher.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME");
			// An error likewise keeps the previous map, and the service's error broadcast carries
			// no file name.
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
	
}
