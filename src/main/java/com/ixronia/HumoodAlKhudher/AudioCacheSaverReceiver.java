/*
 * Applies saver results to the cache service's shared fields. Only a result whose name equals
 * service.savingFile is handled. Each of the three outcomes sends its own service broadcast,
 * resets the saving flags, and then starts any pending load. Resetting saving before startLoading
 * keeps the new load from being blocked by the save that just ended.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Intent receiver for AudioCacheSaver using broadcasts
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
	/**
	 * The service whose saving and pending fields this receiver updates.
	 */
	final AudioCacheService service;
	
	public AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ixronia.HumoodAlKhudher.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME");
			// Only the result for the file currently being saved is handled. Broadcasts for other
			// names are ignored.
			if (filename != null && filename.equals(service.savingFile)) {
				// The saved notice goes out before the flags are cleared and before any pending
				// load begins.
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				// The pending switch moves on to its load whether the save succeeded, was
				// cancelled or failed, so a save that does not complete never blocks the switch.
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					// startLoading clears pendingFile when it matches. The next line also clears
					// it when the load was skipped as a duplicate.
					service.startLoading(service.pendingFile);
					service.pendingFile = "";
				}
			}
		} else if ("com.ixronia.HumoodAlKhudher.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME");
			// A cancelled save has the same bookkeeping as a successful one, but sends the
			// service's cancelled broadcast instead.
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.startLoading(service.pendingFile);
					service.pendingFile = "";
				}
			}
		} else if ("com.ixronia.HumoodAlKhudher.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME");
			// After a failed save the service error broadcast is sent without a file name, and the
			// pending load still starts.
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.startLoading(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}
	
}
