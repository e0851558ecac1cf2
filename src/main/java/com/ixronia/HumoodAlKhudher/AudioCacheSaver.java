/*
 * Saves one cache map on a worker thread and reports the result by broadcast. The action suffix is
 * chosen from the outcome, and the file name is echoed so that the receiver can match it.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map into the app's private file FILENAME, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.ixronia.HumoodAlKhudher.extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			// MODE_PRIVATE replaces any earlier contents of the file.
			DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE));
			try {
				map.write(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		// The result word is appended to the action prefix, so SAVED or ERROR picks the broadcast
		// action.
		Intent broadcast = new Intent("com.ixronia.HumoodAlKhudher.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
