/*
 * The result reaches the callback on the main thread through onPostExecute.
 */
package com.ixronia.HumoodAlKhudher;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the callback whether all were deleted.
 */
class DeleteTask extends AsyncTask<String, Void, Boolean> {
	final DeleteCallback callback;

	DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is tried even after one fails; an empty
			// list yields true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
