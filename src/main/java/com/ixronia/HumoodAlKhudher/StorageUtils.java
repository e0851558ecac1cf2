/*
 * Answers from the current mount state whether external storage can be read or written; a
 * read-only mount counts as readable but not writable.
 */
package com.ixronia.HumoodAlKhudher;

import android.os.Environment;

/**
 * Whether external storage can be read and written.
 */
public final class StorageUtils {
	public static boolean isReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
