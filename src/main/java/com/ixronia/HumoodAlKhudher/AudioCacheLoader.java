/*
 * Loads one cache map on a worker thread and reports the outcome by broadcast. The requested file
 * name is echoed back in the broadcast so that the receiver can match it.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the app's private file FILENAME and broadcasts it as LOADED (an empty map if
 * the file does not exist yet), or broadcasts ERROR.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME");
		Intent broadcast = new Intent("com.ixronia.HumoodAlKhudher.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap map = new AudioCacheMap();
		try {
			// openFileInput throws FileNotFoundException when the file is missing. That exception
			// is caught before IOException, so a missing file still produces LOADED with the empty
			// map.
			DataInputStream in = new DataInputStream(openFileInput(filename));
			try {
				map = AudioCacheMap.read(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			// On a read error the map extra stays the freshly built empty map, because the
			// assignment from read never happened.
			broadcast.setAction("com.ixronia.HumoodAlKhudher.AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixronia.HumoodAlKhudher.extra.FILENAME", filename);
		broadcast.putExtra("com.ixronia.HumoodAlKhudher.extra.AUDIO_CACHE", map);
		sendBroadcast(broadcast);
	}
}
