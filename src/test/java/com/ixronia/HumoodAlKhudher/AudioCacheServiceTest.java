/*
 * Tests AudioCacheService under Robolectric by driving it through direct calls and start intents,
 * then checking the broadcasts it sends and the files it leaves behind. setUp registers one
 * receiver that appends every cache and downloader broadcast to `received`, then gets the service
 * object from its binder. await plays the system's part: it builds each service the cache starts
 * once and feeds it every start intent, idles the main looper, and scans new broadcasts from
 * `seen` onward. Because `seen` only moves forward, successive awaits must name broadcasts in the
 * order they arrive. Downloads fetch from the local StubHost web server, which is started once per
 * class.
 */
package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by every action, broadcast and extra name below.
	 */
	static final String P = "com.ixronia.HumoodAlKhudher.";
	/**
	 * Base URL the StubHost server answers on; it must match the port StubHost listens on.
	 */
	static final String HOST = "http://localhost:8089/";
	static final String SONG = HOST + "song1.wav";

	Application app;
	AudioCacheService service;
	/**
	 * Every broadcast caught, in arrival order; it is never cleared during a test, so states()
	 * sees all of them.
	 */
	final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Index of the first broadcast await has not looked at yet. Broadcasts passed over while
	 * looking for one action are used up and no later await can find them.
	 */
	int seen;
	/**
	 * One controller per service class name, so repeated start intents reach the same instance, as
	 * they would on a device.
	 */
	final Map<String, ServiceController<? extends Service>> started = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Shared counter for start ids. It is incremented before use, so ids start at 1 and stay
	 * distinct across direct starts and pumped starts.
	 */
	int startId;

	@BeforeClass
	public static void host() throws Exception {
		// the stand-in host sits in the default package
		Host.startStub();
	}

	@Before
	public void setUp() {
		// The cache writes only when external storage reports as mounted; the last test switches
		// it to read-only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Each short name gets the full prefix; for example, "DOWNLOADED" becomes P +
		// "AudioCache.broadcast.DOWNLOADED".
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// Cancellation is announced under the FileDownloader prefix, not the AudioCache one.
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// The test talks to the object that the service's ServiceBinder hands back from
		// getService.
		service = (AudioCacheService) ((ServiceBinder) Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent())).getService();
	}

	/**
	 * Calls onStartCommand directly, with flags 0 and the next start id, instead of going through
	 * the started-service queue.
	 */
	void start(Intent intent) {
		service.onStartCommand(intent, 0, ++startId);
	}

	/** Runs the services the app started (one instance per class) and the main looper until the broadcast comes. */
	Intent await(String action) throws Exception {
		// Polls for up to 20 seconds, sleeping 10 ms between rounds so download threads can make
		// progress; when the deadline passes it throws AssertionError.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			// Drains the intents the app passed to startService, creating each class the first
			// time it is named.
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
				String name = next.getComponent().getClassName();
				if (!started.containsKey(name)) {
					started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create());
				}
				started.get(name).withIntent(next).startCommand(0, ++startId);
			}
			// Idling delivers the broadcasts that background work posted to the main thread, so
			// they reach `received`.
			shadowOf(Looper.getMainLooper()).idle();
			// Returns the first unseen broadcast with the wanted action; any non-matching
			// broadcast before it is skipped for good.
			while (seen < received.size()) {
				Intent intent = received.get(seen++);
				if (intent.getAction().equals(P + action)) {
					return intent;
				}
			}
		}
		throw new AssertionError("no " + action);
	}

	/**
	 * Collects the STATUS extra of every STATUS_CHANGE broadcast since setUp, including those
	 * await has already consumed.
	 */
	List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : received) {
			if (intent.getAction().endsWith("STATUS_CHANGE")) {
				states.add(intent.getStringExtra(P + "extra.STATUS"));
			}
		}
		return states;
	}

	/**
	 * Starts a download by intent with AUTOPLAY set, checks that DOWNLOADING names the requested
	 * URI, and returns the DOWNLOADED broadcast.
	 */
	Intent download() throws Exception {
		start(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", SONG).putExtra(P + "extra.AUTOPLAY", true));
		assertEquals(SONG, await("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
		return await("AudioCache.broadcast.DOWNLOADED");
	}

	@Test
	public void downloadLeavesTheFileInTheCacheFolder() throws Exception {
		Intent done = download();
		File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
		// The cached file sits directly in the app's external files folder.
		assertEquals(app.getExternalFilesDir(null), file.getParentFile());
		// The relative path is resolved against the working directory, so the byte comparison
		// against the served file only works when tests run from the project root.
		assertArrayEquals(Files.readAllBytes(new File("stubs/www/song1.wav").toPath()), Files.readAllBytes(file.toPath()));
		assertTrue(service.isItemCached(SONG));
		assertEquals(file.getPath(), service.getItemPath(SONG));
		// The full status history must be exactly these three, in this order.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states().toString());
	}

	@Test
	public void alreadyInCacheUnlessTheFileIsGone() throws Exception {
		String path = download().getStringExtra(P + "extra.TO_PATH");
		assertTrue(service.downloadItem(SONG, false, false));
		assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheState.READY, service.getStatus(SONG));
		assertNull(shadowOf(app).getNextStartedService());

		// Once the file is gone, the same request downloads again to the same path.
		new File(path).delete();
		assertTrue(service.downloadItem(SONG, false, false));
		await("AudioCache.broadcast.DOWNLOADED");
		assertTrue(new File(path).exists());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String live = HOST + "live";
		service.downloadItem(live, false, false);
		// The download must still be running when cancelDownload is called; the path comes from
		// the DOWNLOADING broadcast.
		String path = await("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH");
		service.cancelDownload(live);
		await("FileDownloader.broadcast.CANCELLED");
		assertEquals(CacheState.CANCELLED, service.getStatus(live));
		assertFalse(service.isItemCached(live));
		assertFalse(new File(path).exists());
		// Cancelling leaves neither the final file nor its ".part" file.
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String path = download().getStringExtra(P + "extra.TO_PATH");
		start(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", SONG));
		assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isItemCached(SONG));
		// After a delete the entry stays known with READY status, but it no longer counts as
		// cached.
		assertEquals(CacheState.READY, service.getStatus(SONG));
	}

	@Test
	public void eachCacheFileKeepsItsEntries() throws Exception {
		service.switchCache("A_cache.dat");
		await("AudioCache.broadcast.LOADED");
		String path = download().getStringExtra(P + "extra.TO_PATH");
		// Progress 42 is set here to check that it survives a save and reload of cache file A.
		service.setItemProgress(SONG, 42);
		service.switchCache("B_cache.dat");
		// Switching saves the current file first (SAVED for A), then loads the new one (LOADED for
		// B).
		assertEquals("A_cache.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		assertEquals("B_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertFalse(service.containsItem(SONG));

		service.switchCache("A_cache.dat");
		await("AudioCache.broadcast.LOADED");
		assertTrue(service.isItemCached(SONG));
		assertEquals(path, service.getItemPath(SONG));
		assertEquals(42, service.getItem(SONG).progress);

		// by intent, under the default file name
		start(new Intent(P + "AudioCache.action.SAVE_CACHE"));
		await("AudioCache.broadcast.SAVED");
		service.switchCache("B_cache.dat");
		await("AudioCache.broadcast.LOADED");
		start(new Intent(P + "AudioCache.action.LOAD_CACHE"));
		// The default cache file name is the package name followed by "_cache.dat".
		assertEquals("com.ixronia.HumoodAlKhudher_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.isItemCached(SONG));
	}

	@Test
	public void failedFetchOrRefusedTypeIsAnError() throws Exception {
		// One fetch fails because the server lacks the file; the other is refused because of its
		// type. Both must end in an ERROR broadcast and ERROR status.
		for (String uri : new String[] {HOST + "missing.wav", HOST + "7.html"}) {
			service.downloadItem(uri, false, false);
			Intent error = await("AudioCache.broadcast.ERROR");
			assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
			assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
			assertEquals(CacheState.ERROR, service.getStatus(uri));
			// Nothing may be left at the path the item would have used.
			assertFalse(new File(service.getItemPath(uri)).exists());
		}
	}

	@Test
	public void nothingIsDownloadedOrDeletedWhenStorageIsNotWritable() throws Exception {
		download();
		// Makes storage read-only after a successful download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Both calls return false, no service is started, the new URI is not even added, and the
		// earlier file stays on disk.
		assertFalse(service.downloadItem(HOST + "song2.wav", false, false));
		assertFalse(service.deleteItem(SONG));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service.containsItem(HOST + "song2.wav"));
		assertTrue(new File(service.getItemPath(SONG)).exists());
	}
}
