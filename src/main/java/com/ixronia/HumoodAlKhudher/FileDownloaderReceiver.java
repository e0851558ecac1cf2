/*
 * Turns the downloader's broadcasts into updates on the given AudioCacheService. For each action
 * it reads FROM_URI and ignores it unless the current cache holds that item. It then sets the
 * item's CacheState and, for every action but CANCELLED, has the service broadcast the outcome
 * onward. The receiver keeps no state beyond that service, whose cache field it reads afresh on
 * each broadcast.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcasts from downloaders 
 *
 */
public class FileDownloaderReceiver extends BroadcastReceiver
{
	/**
	 * Its cache is read on every broadcast rather than copied here, so a switched cache takes
	 * effect at once.
	 */
	final AudioCacheService service;
	
	public FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			final String fromUri = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI");
			// Broadcasts for URIs not in the current cache are ignored, for example after the
			// cache was switched to another file during a download.
			if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
				String toPath = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.TO_PATH");
				service.cache.setItemStatus(fromUri, CacheState.DOWNLOADING);
				// Passes TO_PATH on as the downloader sent it, so listeners learn the target path
				// while the download runs.
				service.broadcastDownloading(fromUri, toPath);
			}
		}
		// This branch is not chained with else, but each branch tests a different action, so at
		// most one of them runs.
		if ("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
				String toPath = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.TO_PATH");
				// Complete is set first, so the item is already complete when its status becomes
				// DOWNLOADED.
				service.cache.setItemComplete(fromUri, true);
				service.cache.setItemStatus(fromUri, CacheState.DOWNLOADED);
				// Defaults to false when the extra is absent; FileDownloader copies it from the
				// original request.
				boolean autoplay = intent.getBooleanExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoplay);
			}
		} else 
		if ("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.CANCELLED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
				// A cancelled download only changes the item's status. Nothing is broadcast from
				// here.
				service.cache.setItemStatus(fromUri, CacheState.CANCELLED);
			}
		} else 
		if ("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.ERROR".equals(action)) {
			final String fromUri = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
				service.cache.setItemStatus(fromUri, CacheState.ERROR);
				String errorMessage = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.ERROR_MESSAGE");
				// A missing or empty message falls back to the plain error broadcast, so listeners
				// still hear of the failure.
				if (errorMessage != null && errorMessage.length() > 0) {
					service.broadcastErrorMessage(fromUri, errorMessage);
				} else {
					service.broadcastError();
				}
			}
		}
	}
}
