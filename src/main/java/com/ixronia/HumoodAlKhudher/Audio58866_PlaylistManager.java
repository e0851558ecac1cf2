/*
 * Runs playlist load, expand and save jobs as a queued background service and reports each outcome
 * by broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent handles the
 * first three one at a time on the worker thread. CANCEL is acted on at once in onStartCommand on
 * the main thread, by setting the cancelled flag and cancelling the current PlaylistFile or
 * PlaylistExpander. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE then read, so a LOAD or setCurrentPlaylist call must come first. Every status
 * change is written to shared preferences, so other components can poll progress through
 * readStatus and the is... helpers.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio58866_PlaylistManager extends IntentService {

    /**
     * Task objects and flags are written on the worker thread and read from the main thread in
     * onStartCommand and onDestroy, hence volatile. playlistFile holds the file task of the latest
     * load or save, and expander the latest expansion, so a cancel can reach whichever one is
     * running.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so any LOAD or EXPAND still
     * queued on it afterwards reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. broadcastError and onDestroy read this field, while other
     * components read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by all callers in the process: set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when nothing has been stored yet.
     * The stored text goes through PlaylistStatus.valueOf, which throws IllegalArgumentException
     * for a name that is not a constant of the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.ixronia.HumoodAlKhudher.Audio58866.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the field and persists the name under the key STATUS. commit() writes synchronously,
     * so a readStatus call made right after a broadcast already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // write status to shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ixronia.HumoodAlKhudher.Audio58866.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * True for SAVING or EXPANDING. A stored EXPANDING therefore makes isSaving, isLoading and
     * isExpanding all true, while LOADING makes only isLoading true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    public Audio58866_PlaylistManager() {
        super("Audio58866_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a CANCEL takes effect
     * while a job is running instead of waiting behind it. The flag and task states are set first,
     * then stopSelf asks the service to stop. The intent is still passed to the superclass and
     * later reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // forward cancellation to the tasks of this service
                if (playlistFile != null)
                    playlistFile.state = TaskState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stop service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A PlaylistFile that is mid-save is left alone so the write is not cut short. A pending or
     * running load and any unfinished expansion are cancelled before the superclass shuts down.
     */
    @Override
    public void onDestroy() {
        // cancel tasks that are still pending or running, unless a save is in progress
        if (status != PlaylistStatus.SAVING
                && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
                expander.cancel();
        super.onDestroy();
    }

    /**
     * Action and broadcast names carry the Audio58866 segment; the extra keys below do not.
     */
    private static final String ACTION_CANCEL = "com.ixronia.HumoodAlKhudher.Audio58866.PlaylistManager.action.CANCEL";

    private static final String ACTION_LOAD = "com.ixronia.HumoodAlKhudher.Audio58866.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE = "com.ixronia.HumoodAlKhudher.Audio58866.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND = "com.ixronia.HumoodAlKhudher.Audio58866.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent by this service all carry CATEGORY_DEFAULT. Receivers get the
     * playlist itself through getCurrentPlaylist, not through the intent.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.ixronia.HumoodAlKhudher.Audio58866.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixronia.HumoodAlKhudher.Audio58866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixronia.HumoodAlKhudher.Audio58866.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED = "com.ixronia.HumoodAlKhudher.Audio58866.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.ixronia.HumoodAlKhudher.Audio58866.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_STATUS = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.ixronia.HumoodAlKhudher.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sends BROADCAST_ERROR carrying the current status field, so every caller sets the status
     * before calling it. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS ,status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Worker-thread entry point. IntentService calls it once per queued intent, in order, so load,
     * expand and save jobs never overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename check, so pollers see LOADING even for a
                // request that is about to fail.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to 86400000 ms, which is 24 hours. A value of zero or
                // below turns the age check off in loadPlaylist.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist;
                // A null or empty filename ends the job with ERROR_LOADING and no load attempt.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, max_age_millisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // check for cancellation
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // A cancel that arrived during the read wins over its result: even a playlist
                    // that did load is dropped, and CANCELLED_LOADING is reported.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                    if (playlist != null) {
                        // broadcast
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist. The status stays
                            // FRESH from loadPlaylist.
                            currentPlaylist  = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // broadcast 'not loaded' message
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING
                        // from loadPlaylist, or still LOADING if the read reported failure without
                        // throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from currentPlaylist. With none set, the job ends at the outer
                // else with ERROR_EXPANDING and no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist reference = currentPlaylist;
                Playlist playlist = null;
                String playlist_id = null;
                if (reference != null) {
                    playlist_id = reference.getId();
                    // Each id names a string-array resource, and the four arrays are passed side
                    // by side to addTracks.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when requested and the filename is not empty. A null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An early cancel sets CANCELLED_EXPANDING here. The final else below checks
                    // for that status, so no second error broadcast follows.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, reference.getId());
                    } else if (reference != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is stored in the field before building, so a CANCEL
                            // arriving during addTracks or build can reach it.
                            expander = new PlaylistExpander(reference.getId(), reference.getName());
                            if (expander != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                // Copies the description, cover image, existing tracks and link
                                // from the reference, then appends the tracks from the resource
                                // arrays; build gives the expanded playlist.
                                playlist = expander.setDescription(reference.getDescription())
                                        .setCoverImage(reference.getCoverImage()).setTracks(reference.getTracks()).setLink(reference.getLink())
                                        .addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // check for cancellation or failure
                    if (expander != null && expander.isCancelled()) {
                        // Cancellation during the build takes priority over any playlist it
                        // returned.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        // currentPlaylist is replaced before broadcasting. The optional save then
                        // moves the status on from EXPANDED to SAVING, and then to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcast
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // save
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // Reached when no playlist was built and the job was not cancelled
                        // earlier, for example when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this point. savePlaylist sets
                // SAVING again and reports ERROR_SAVING when the playlist is null.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // A CANCEL still arrives here because onStartCommand passes it on to the
                // superclass queue.
                ; // process actual cancellation at onStartCommand(Intent, int, int)
            }
        }
    }

    // ---------- Management of playlist files ----------

    // Loads the playlist from the given file. Only for use in the background thread of this
    // service. Returns null if the file could not be read or is older than maxAgeMillisecs;
    // the status of the file operation is set (this.status).
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The task is kept in playlistFile so onStartCommand can mark it CANCELLED while read
        // runs.
        if ((playlistFile = new PlaylistFile()) != null) {
            try {
                // The time is taken before reading, so the read's own duration does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A read that ends cancelled or failed leaves playlist null and the status
                // untouched.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // check age
                    long age = now - playlistFile.timestamp;
                    // Example: with a max age of 86400000, a file 90000000 ms old is STALE and one
                    // 1000 ms old is FRESH. A timestamp later than now gives a negative age, which
                    // is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // This clause must come before the IOException one, because FileNotFoundException
                // is its subclass and the compiler rejects an unreachable catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new PlaylistFile, writes it, and broadcasts BROADCAST_PLAYLIST_SAVED or an
     * error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the file task is created, so onDestroy, which checks this
            // status, does not cancel the write.
            setStatus(PlaylistStatus.SAVING);
            if ((playlistFile = new PlaylistFile(playlist)) != null) {
                try {
                    playlistFile.write(this, filename);
                    // SAVED is set only after write returns without an exception.
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

}
