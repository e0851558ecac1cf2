/*
 * Downloads run one at a time on a single worker thread, in the order the requests arrived.
 * onStartCommand records each URI in running and queues download for it. A CANCEL request only
 * adds the URI to cancelled, and the worker checks that set before it connects, between buffer
 * reads and after the copy. Data is written to TO_PATH plus .part and renamed onto TO_PATH only
 * when complete. end broadcasts the outcome and stops the service once running is empty.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI into the file TO_PATH, one download after another, broadcasting DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The action CANCEL stops the download of FROM_URI at once.
 */
public class FileDownloader extends Service {
	final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * URIs started and not yet ended.
	 */
	final Set<String> running = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Cancels that arrived while the URI was running or queued. download clears the entry when it
	 * ends, so a later request for the same URI is not cancelled by an old entry.
	 */
	final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * stopSelf(int) with this id does nothing if a newer command has arrived since, so the service
	 * is not stopped under a fresh request.
	 */
	volatile int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastStartId = startId;
		final String fromUri = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI");
		if ("com.ixronia.HumoodAlKhudher.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Added first, then dropped again if the URI is neither running nor queued. No worker
			// will report on such a URI, so CANCELLED is sent straight away.
			cancelled.add(fromUri);
			if (!running.contains(fromUri)) {
				cancelled.remove(fromUri);
				end(new Intent("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.CANCELLED"), fromUri);
			}
		} else {
			// Marked running before it is queued, so a CANCEL that arrives while it waits behind
			// another download is held for it.
			running.add(fromUri);
			executor.execute(new Runnable() {
				public void run() {
					download(intent, fromUri);
				}
			});
		}
		// Not restarted after the process is killed, so queued downloads are then lost.
		return START_NOT_STICKY;
	}

	void download(Intent intent, String fromUri) {
		String toPath = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.TO_PATH");
		File file = new File(toPath);
		// Written here first, so TO_PATH never holds a partly written file from this code.
		File part = new File(toPath + ".part");
		// Starts as DOWNLOADED and may switch its action to CANCELLED or ERROR; the AUTOPLAY extra
		// stays either way.
		Intent result = new Intent("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.DOWNLOADED");
		result.putExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", intent.getBooleanExtra("com.ixronia.HumoodAlKhudher.extra.AUTOPLAY", false));
		try {
			// A cancel that arrived while the request waited in the queue ends it here, without
			// any connection.
			if (cancelled.contains(fromUri)) {
				result.setAction("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.CANCELLED");
			} else if (!file.exists() || intent.getBooleanExtra("com.ixronia.HumoodAlKhudher.extra.OVERWRITE", false)) {
				// Reached only when TO_PATH is missing or OVERWRITE is set; otherwise the existing
				// file is reported as DOWNLOADED with no network use.
				Intent downloading = new Intent("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.DOWNLOADING");
				downloading.putExtra("com.ixronia.HumoodAlKhudher.extra.TO_PATH", toPath);
				send(downloading, fromUri);
				HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
				String accept = intent.getStringExtra("com.ixronia.HumoodAlKhudher.extra.ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				try {
					// Any response code but 200 goes to the ERROR path through the IOException
					// catch.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
					}
					// String.valueOf turns a missing Content-Type into "null", and parameters are
					// dropped, so "audio/mpeg; charset=x" gives "audio/mpeg".
					String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
					ArrayList<String> refused = intent.getStringArrayListExtra("com.ixronia.HumoodAlKhudher.extra.UNACCEPTABLE_MIME_TYPES");
					if (refused != null && refused.contains(type)) {
						throw new IOException("Unacceptable type " + type);
					}
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part);
					try {
						byte[] buffer = new byte[8192];
						// Stops at end of stream or at the first cancel seen between reads; the
						// incomplete .part file is deleted below.
						for (int n; (n = in.read(buffer)) > 0 && !cancelled.contains(fromUri); ) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
						in.close();
					}
				} finally {
					connection.disconnect();
				}
				// Checked again after the copy, because a cancel can land between the last read
				// and here.
				if (cancelled.contains(fromUri)) {
					part.delete();
					result.setAction("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.CANCELLED");
				} else if (!part.renameTo(file)) {
					throw new IOException("Cannot write " + toPath);
				}
			}
		} catch (IOException e) {
			// The catch also covers a malformed URL, since MalformedURLException is an
			// IOException.
			part.delete();
			result.setAction("com.ixronia.HumoodAlKhudher.FileDownloader.broadcast.ERROR");
			result.putExtra("com.ixronia.HumoodAlKhudher.extra.ERROR_MESSAGE", e.toString());
		}
		// Removed before end, so end sees an empty set when this was the last download and stops
		// the service.
		running.remove(fromUri);
		cancelled.remove(fromUri);
		end(result.putExtra("com.ixronia.HumoodAlKhudher.extra.TO_PATH", toPath), fromUri);
	}

	void end(Intent broadcast, String fromUri) {
		send(broadcast, fromUri);
		if (running.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	void send(Intent broadcast, String fromUri) {
		// Every broadcast carries the default category and FROM_URI, which FileDownloaderReceiver
		// uses to find the cache item.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixronia.HumoodAlKhudher.extra.FROM_URI", fromUri);
		sendBroadcast(broadcast);
	}
}
