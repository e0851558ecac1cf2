/*
 * Tests Audio58860_PlaylistManager, an IntentService that loads, expands, saves and cancels
 * playlists held in a static current playlist and in an internal file. run() builds the manager,
 * reads its private worker looper by reflection, hands over the intents as startService would, and
 * waits for the worker to finish. It then returns every manager broadcast sent so far in the test.
 * A latch can block the worker until every intent has been given, so a cancel arrives while the
 * expansion is still waiting. Remote playlist files and tracks come from the StubHost server
 * started once for the class.
 */
package com.ixronia.HumoodAlKhudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * MANAGER prefixes actions and broadcasts; extras use EXTRA, which lacks the "Audio58860."
     * part.
     */
    private static final String MANAGER = "com.ixronia.HumoodAlKhudher.Audio58860.PlaylistManager.";
    private static final String EXTRA = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.";
    private static final String FILE = "Audio58860_playlist.json";
    private static final String HOST = "http://localhost:8089/";
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private Application app;

    // Another test run on this machine may hold the port for a while.
    @BeforeClass
    public static void startHost() throws Exception {
        Host.startStub();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static current playlist so that no test inherits another's.
        Audio58860_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Every intent names the same file in internal storage.
     */
    private Intent intent(String action) {
        return new Intent(MANAGER + "action." + action, null, app, Audio58860_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * Passes the resource ids of the four parallel arrays. SAVE_AFTER_EXPANDING makes
     * PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
     */
    private Intent expandIntent() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio58860_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio58860_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio58860_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio58860_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // Starts the manager with the intents, as startService does, and waits for its worker; a
    // latch given blocks the worker until all intents have been handed over.
    private List<Intent> run(CountDownLatch hold, Intent... intents) throws Exception {
        // Building with the first intent and calling create starts the IntentService worker
        // thread.
        Audio58860_PlaylistManager manager = Robolectric.buildService(Audio58860_PlaylistManager.class, intents[0]).create().get();
        // Reads IntentService's private mServiceLooper field so the test can wait on the worker's
        // queue.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper worker = (Looper) field.get(manager);
        if (hold != null) {
            final CountDownLatch latch = hold;
            // This runnable is queued ahead of every intent and blocks the worker on the latch
            // until all the intents are handed over.
            new Handler(worker).post(new Runnable() {
                public void run() {
                    try { latch.await(); } catch (InterruptedException e) { }
                }
            });
        }
        // Start ids run 1 through n, in argument order.
        for (int i = 0; i < intents.length; i++) manager.onStartCommand(intents[i], 0, i + 1);
        if (hold != null) hold.countDown();
        // Waits until the worker has emptied its queue, then idles the main looper.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = new ArrayList<Intent>();
        // getBroadcastIntents holds every broadcast since the test began, not just this run's.
        // That is why the second run in loadTellsStaleFromFresh checks index 1.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (broadcast.getAction().startsWith(MANAGER)) sent.add(broadcast);
        }
        return sent;
    }

    private static String name(Intent broadcast) {
        // Strips the prefix: MANAGER + "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
        return broadcast.getAction().substring((MANAGER + "broadcast.").length());
    }

    private PlaylistStatus status() {
        return Audio58860_PlaylistManager.readStatus(app);
    }

    private Playlist template() {
        // An empty playlist set for automatic expansion, sequential order, repeat of all tracks
        // and owner Audio58860.
        return new PlaylistExpander(app).setPath("Audio58860/playlist_452696_409637_58860")
                .setExpandPolicy(PlaylistExpandPolicy.AUTOMATIC).setPlayOrder(PlayOrder.SEQUENTIAL)
                .setRepeatMode(RepeatMode.ALL_TRACKS).setOwnerClass("Audio58860").build();
    }

    private Playlist saved(long creationTime) throws Exception {
        // Writes a two-track playlist with the given creation time, current index 1, repeat
        // ONE_TRACK and Paused state to FILE. It returns the object so tests can compare it with
        // what is read back.
        Playlist playlist = new PlaylistExpander("Audio58860/playlist_452696_409637_58860", null)
                .setCreationTime(creationTime).setCurrentIndex(1)
                .addTracks(new String[] { "tone.wav", HOST + "live" }, new String[] { "Tone", "Live" },
                        new String[] { "a tone", "a stream" }, new String[] { "asset", "stream" })
                .build();
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        playlist.setPlayerState(PlayerState.Paused);
        new PlaylistFile(playlist).write(app, FILE);
        return playlist;
    }

    @Test
    public void expandFetchesRemoteListsAndSaves() throws Exception {
        assertTrue(Playlist.isExpandable(app, R.array.Audio58860_track_types, R.array.Audio58860_track_files));
        Audio58860_PlaylistManager.setCurrentPlaylist(template());
        List<Intent> sent = run(null, expandIntent());

        assertEquals("PLAYLIST_EXPANDED", name(sent.get(0)));
        assertEquals("PLAYLIST_SAVED", name(sent.get(1)));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist playlist = Audio58860_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio58860", playlist.getFolder());
        // Six items after expanding the resource arrays and the remote lists they name.
        assertEquals(6, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals(HOST + "song1.wav", playlist.getTrackUri(3));
        assertEquals("Song Two", playlist.getItem(4).getTitle());
        assertEquals("A remote M3U list", playlist.getItem(4).getGenre());
        // The fifth item is not a live stream and the sixth is.
        assertFalse(playlist.getItem(4).getType().isLiveStream());
        assertTrue(playlist.getItem(5).getType().isLiveStream());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadReadsSavedPlaylist() throws Exception {
        Playlist saved = saved(System.currentTimeMillis());
        List<Intent> sent = run(null, intent("LOAD"));

        assertEquals("PLAYLIST_LOADED", name(sent.get(0)));
        assertEquals(FILE, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio58860_PlaylistManager.getCurrentPlaylist();
        // The loaded list counts as the same playlist as the one saved, but not as identical to
        // it.
        assertTrue(loaded.isSamePlaylist(saved));
        assertFalse(loaded.isIdentical(saved));
        assertEquals(2, loaded.size());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(RepeatMode.ONE_TRACK, loaded.getRepeatMode());
        assertEquals(PlayerState.Paused, loaded.getPlayerState());
        assertTrue(AudioItem.isSameItem(saved.getItem(1), loaded.getCurrentItem()));
        assertEquals("a stream", loaded.getCurrentItem().getGenre());
    }

    @Test
    public void loadWithoutFileIsNotFound() throws Exception {
        List<Intent> sent = run(null, intent("LOAD"));

        assertEquals("PLAYLIST_NOT_LOADED", name(sent.get(0)));
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio58860_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadTellsStaleFromFresh() throws Exception {
        // A two-day-old file is refused under the default age limit and the status becomes STALE.
        saved(System.currentTimeMillis() - 2 * DAY);
        List<Intent> sent = run(null, intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", name(sent.get(0)));
        assertEquals(PlaylistStatus.STALE, status());

        // A three-day limit accepts the same file.
        sent = run(null, intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * DAY));
        assertEquals("PLAYLIST_LOADED", name(sent.get(1)));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        Playlist playlist = saved(System.currentTimeMillis() - DAY / 2);
        // The file is deleted so the SAVE must write a new one. Index 0 is set afterwards to show
        // that the saved state comes from memory.
        app.deleteFile(FILE);
        playlist.setCurrentIndex(0);
        Audio58860_PlaylistManager.setCurrentPlaylist(playlist);
        List<Intent> sent = run(null, intent("SAVE"));

        assertEquals("PLAYLIST_SAVED", name(sent.get(0)));
        assertEquals(PlaylistStatus.SAVED, status());
        PlaylistFile file = new PlaylistFile();
        file.read(app, FILE);
        // The file's timestamp is the playlist's creation time, not the time of the save.
        assertEquals(playlist.getCreationTime(), file.timestamp);
        assertEquals(0, file.toPlaylist(app).getCurrentIndex());
        assertEquals(HOST + "live", file.toPlaylist(app).getTrackUri(1));
    }

    @Test
    public void cancelStopsExpansion() throws Exception {
        Audio58860_PlaylistManager.setCurrentPlaylist(template());
        Playlist before = Audio58860_PlaylistManager.getCurrentPlaylist();
        // The latch keeps the expansion from finishing before the cancel is handed over.
        List<Intent> sent = run(new CountDownLatch(1), expandIntent(), intent("CANCEL"));

        assertEquals("ERROR", name(sent.get(0)));
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        // Cancelling sends only one ERROR broadcast, keeps the same playlist object as current and
        // writes no file.
        assertEquals(1, sent.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertTrue(before == Audio58860_PlaylistManager.getCurrentPlaylist());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void expanderReadsPlsAndFailsOnMissingList() {
        // One-element arrays hold the single title and description, both empty.
        String[] one = { "" };
        Playlist pls = new PlaylistExpander("Audio58860/pls", null)
                .addTracks(new String[] { HOST + "radio.pls" }, one, one, new String[] { "playlist" }).build();
        // The .pls entry expands to two items, the second a live stream titled Live Radio.
        assertEquals(2, pls.size());
        assertEquals("Live Radio", pls.getItem(1).getTitle());
        assertTrue(pls.getItem(1).getType().isLiveStream());

        PlaylistExpander missing = new PlaylistExpander("Audio58860/missing", null)
                .addTracks(new String[] { HOST + "missing.m3u" }, one, one, new String[] { "playlist" });
        // A list the server lacks makes build return null. isCancelled stays false, so the null
        // comes from the failure and not from a cancel.
        assertNull(missing.build());
        assertFalse(missing.isCancelled());
    }
}
