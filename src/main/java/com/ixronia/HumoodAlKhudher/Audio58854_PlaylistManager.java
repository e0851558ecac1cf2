package com.ixronia.HumoodAlKhudher;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists
 */
public class Audio58854_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance and is what the next EXPAND or SAVE
     * works on. LOAD and EXPAND replace it only when they succeed.
     */
    private static Playlist currentPlaylist;                // currently loaded or expanded playlist

    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the IntentService worker thread. setStatus also copies the
     * status into shared preferences so readStatus can report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
                                                            // playlist manager status
    private volatile PlaylistFile playlistFile;             // playlist file
    private volatile PlaylistExpander expander;             // playlist expander
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared. Once true, every later LOAD
     * or EXPAND handled by this instance ends in its cancelled branch.
     */
    private volatile boolean cancelled;                     // true if cancelled

    public Audio58854_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio58854_PlaylistManager");
    }

    // Get current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Set current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        // Called before each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast is sent, so receivers
        // that call getCurrentPlaylist get the new playlist.
        currentPlaylist = playlist;
    }

    // Check if expanding playlist
    static boolean isExpanding(ContextWrapper context) {

        // read status from shared preferences
        PlaylistStatus status = readStatus(context);

        // check if expanding playlist
        return (status == PlaylistStatus.EXPANDING);

    }

    // Check if saving or expanding playlist
    static boolean isSavingOrExpanding(ContextWrapper context) {

        // read status from shared preferences
        PlaylistStatus status = readStatus(context);

        // check if saving or expanding playlist
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }

    // Check if loading or expanding playlist
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        // read status from shared preferences
        PlaylistStatus status = readStatus(context);

        // check if loading or expanding playlist
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    // Read status from shared preferences
    // Returns playlist manager status
    static PlaylistStatus readStatus(ContextWrapper context) {

        // initialize status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // check if shared preferences exist
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixronia.HumoodAlKhudher.Audio58854.PlaylistManager", MODE_PRIVATE);
        // The preference file name contains this class's number, so each manager keeps its own
        // STATUS key.
        if (sharedPreferences != null) {

            // check if status exists
            if (sharedPreferences.contains("STATUS")) {

                // get status
                String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf needs an exact PlaylistStatus name. setStatus always writes
                // value.name(); any other stored string throws IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusString);

            }

        }

        // UNKNOWN when STATUS has never been written, for example before the first intent is
        // handled.
        return status;

    }

    // Load playlist
    // maxAgeMillis: maximum age of playlist file in milliseconds; 0 or less = no age limit
    // Returns current playlist if operation succeeds, otherwise null
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // initialize current playlist
        Playlist playlist = null;

        // initialize playlist file
        playlistFile = new PlaylistFile();

        // check if playlist file was created
        if (playlistFile != null) {

            // now is taken before load, so the age counts from the start of this call. With a
            // limit of 86400000 ms, a file stamped 90000000 ms earlier is STALE and null is
            // returned. A future timestamp (age < 0) is also STALE. With maxAgeMillis <= 0, any
            // age loads. A cancelled or failed load sets no status here, so the caller's LOADING
            // stays.
            try {

                // get current time
                long now = System.currentTimeMillis();

                // load playlist file
                playlistFile.read(this, filename);

                // check if loading was neither cancelled nor failed
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

                    // get playlist file age
                    long age = now - playlistFile.timestamp;

                    // check if there is a maximum age limit and the playlist file exceeds it
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

                        // set status stale
                        setStatus(PlaylistStatus.STALE);

                    }
                    else {

                        // load playlist from playlist file
                        playlist = playlistFile.toPlaylist(this);

                        // set status fresh
                        setStatus(PlaylistStatus.FRESH);

                    }

                }

            }
            catch (FileNotFoundException ex) {

                // set status not found
                setStatus(PlaylistStatus.NOT_FOUND);

            }
            catch (IOException ex) {

                // Reached only for I/O failures other than a missing file. FileNotFoundException
                // is a subclass of IOException and is caught first, so it gives NOT_FOUND instead.
                ex.printStackTrace();

                // set status error loading
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        // Non-null only on the FRESH path. Stale, missing, failed and cancelled loads all return
        // null.
        return playlist;

    }

    // Save playlist
    private void savePlaylist(Playlist playlist, String filename) {

        // check if playlist exists and filename is valid
        if (playlist != null && filename != null && !"".equals(filename)) {

            // set status saving
            setStatus(PlaylistStatus.SAVING);

            // create new playlist file from playlist
            playlistFile = new PlaylistFile(playlist);

            // check if playlist file was created
            if (playlistFile == null) {
                return;
            }

            // SAVED is set and PLAYLIST_SAVED is sent only if save returns without throwing. An
            // IOException falls through to ERROR_SAVING. A null playlist or a null or empty
            // filename goes straight to ERROR_SAVING.
            try {

                // save playlist file
                playlistFile.write(this, filename);

                // set status saved
                setStatus(PlaylistStatus.SAVED);

                // create and send playlist saved broadcast intent
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58854.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);

                // Keeps the success path from also reporting ERROR_SAVING.
                return;

            }
            catch (IOException ex) {

                ex.printStackTrace();

            }

        }

        // set status error saving
        setStatus(PlaylistStatus.ERROR_SAVING);

        // broadcast error
        broadcastError(filename, null);

    }

    // Set status
    // Sets and saves status in shared preferences
    private void setStatus(PlaylistStatus value) {

        // set playlist manager status
        status = value;

        // open shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixronia.HumoodAlKhudher.Audio58854.PlaylistManager", MODE_PRIVATE);
        // This runs on the worker thread, so the synchronous commit may block. The field is set
        // first so a following broadcastError reports the same status.
        if (sharedPreferences != null) {

            // open shared preferences for editing
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {

                // save status
                sharedPreferencesEditor.putString("STATUS", value.name());

                // save changes
                sharedPreferencesEditor.commit();

            }

        }

    }

    // Broadcast error
    private void broadcastError(String filename, String playlistID) {

        // create and send error broadcast intent
        Intent broadcastIntent = new Intent();
        // Action names carry this class's number, but the extra keys do not, so both managers use
        // the same extra names.
        broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58854.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status just before calling this, so STATUS names the reason for the
        // error.
        broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS", status.name());
        // FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow either to
        // be absent.
        if (filename != null) {
            broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcastIntent);

    }

    // Initialize service
    @Override
    public void onCreate() {

        super.onCreate();

    }

    // Close service
    @Override
    public void onDestroy() {

        // check if not saving and playlist file exists
        if (status != PlaylistStatus.SAVING && playlistFile != null) {

            // check if playlist file is loading or saving
            if (playlistFile.isPending() || playlistFile.isRunning()) {

                // cancel task
                playlistFile.state = TaskState.CANCELLED;

            }

        }

        // check if playlist is being expanded
        if (expander != null) {

            // check if expanding
            if (expander.isPending() || expander.isRunning()) {

                // cancel task
                expander.cancel();

            }

        }

        // A playlist file is marked cancelled only while status is not SAVING, so a running save
        // is left alone. A started or expanding expander is always cancelled. Both flags are set
        // before the superclass call.
        super.onDestroy();

    }

    // Handle intents
    @Override
    protected void onHandleIntent(Intent intent) {

        // check intent
        if (intent != null) {

            // get action
            final String action = intent.getAction();

            // onHandleIntent runs on one worker thread, one intent at a time, so LOAD, EXPAND and
            // SAVE never overlap here. LOADING is set first so isLoadingOrExpanding is true for
            // the whole load.
            if ("com.ixronia.HumoodAlKhudher.Audio58854.PlaylistManager.action.LOAD".equals(action)) {
                                                            // load playlist action

                // set status loading
                setStatus(PlaylistStatus.LOADING);

                // get action arguments
                String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 86400000 ms = 24 × 60 × 60 × 1000, one day. Pass
                // 0 or less for no limit.
                long maxAgeMillis = intent.getLongExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // check if filename specified
                if (filename != null && !"".equals(filename)) {

                    // load current playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // check if operation was not cancelled
                    if (!cancelled &&
                            (playlistFile == null || !playlistFile.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        // check if playlist was loaded
                        if (playlist != null) {

                            // send playlist loaded broadcast
                            if (playlist != null) {

                                // create and send playlist loaded broadcast intent
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58854.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver that calls
                                // getCurrentPlaylist gets this playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);

                            }

                        }

                        // playlist not loaded
                        else {

                            // create and send playlist not loaded broadcast intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
                            // still LOADING when the file reported a failed load.
                            broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);

                        }

                    }

                    // operation was cancelled
                    else {

                        // set status cancelled loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // broadcast error
                        broadcastError(filename, null);

                    }

                }

                // filename missing or invalid
                else {

                    // set status error loading
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // broadcast error
                    broadcastError(filename, null);

                }

            }
            else if ("com.ixronia.HumoodAlKhudher.Audio58854.PlaylistManager.action.EXPAND".equals(action)) {
                                                            // expand playlist action

                // set status expanding
                setStatus(PlaylistStatus.EXPANDING);

                // initialize current playlist
                Playlist playlist = null;

                // get current playlist
                Playlist saveCurrentPlaylist = getCurrentPlaylist();

                // check if current playlist exists
                if (saveCurrentPlaylist != null) {

                    // save playlist ID
                    String playlistID = saveCurrentPlaylist.getId();

                    // get action arguments
                    int filesID = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID", 0);
                    // All four IDs default to 0. Each must name a string array, because
                    // Resources.getStringArray throws Resources.NotFoundException for an ID it
                    // cannot find.
                    int titlesID = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsID = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesID = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME (null) passes this test. savePlaylist then rejects it and
                    // reports ERROR_SAVING after a successful expand.
                    boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // check if operation was cancelled
                    if (cancelled) {

                        // set status cancelled expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // broadcast error
                        broadcastError(null, saveCurrentPlaylist.getId());

                    }

                    // check if current playlist exists
                    else if (saveCurrentPlaylist != null) {

                        // get resources
                        Resources resources = getResources();
                        // Kept in a field so a CANCEL in onStartCommand or onDestroy on the main
                        // thread can cancel it while build runs here.
                        if (resources != null) {

                            // initialize playlist expander
                            expander = new PlaylistExpander(saveCurrentPlaylist.getId(), saveCurrentPlaylist.getName());

                            // check if playlist expander was created
                            if (expander != null) {

                                // get arrays of files, titles, descriptions, and track types
                                String[] files = resources.getStringArray(filesID);
                                String[] titles = resources.getStringArray(titlesID);
                                String[] descriptions = resources.getStringArray(descriptionsID);
                                String[] trackTypes = resources.getStringArray(trackTypesID);

                                // build expanded playlist from current playlist and arrays
                                playlist = expander.setTracks(saveCurrentPlaylist.getTracks())
                                        .setCurrentIndex(saveCurrentPlaylist.getCurrentIndex())
                                        .setCurrentPosition(saveCurrentPlaylist.getCurrentPosition())
                                        .setRepeatMode(saveCurrentPlaylist.getRepeatMode())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();

                            }

                        }

                    }

                    // check if operation was cancelled
                    if (expander != null && expander.isCancelled()) {

                        // set status cancelled expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // broadcast error
                        broadcastError(null, playlistID);

                    }

                    // check if current playlist was expanded
                    else if (playlist != null) {

                        // set status expanded
                        setStatus(PlaylistStatus.EXPANDED);

                        // check if current playlist was expanded
                        if (playlist != null) {

                            // create and send playlist expanded broadcast intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, as for PLAYLIST_LOADED. When saving
                            // follows, PLAYLIST_EXPANDED is sent first. The status then moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);

                        }

                        // check if playlist should be saved after expanding
                        if (saveAfterExpanding) {

                            // save current playlist
                            savePlaylist(playlist, filename);

                        }

                    }

                    // playlist could not be expanded
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING) {

                        // set status error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // broadcast error
                        broadcastError(null, playlistID);

                    }

                }

                // no current playlist
                else {

                    // set status error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // broadcast error
                    broadcastError(null, null);

                }

            }
            else if ("com.ixronia.HumoodAlKhudher.Audio58854.PlaylistManager.action.SAVE".equals(action)) {
                                                            // save playlist action

                // set status saving
                setStatus(PlaylistStatus.SAVING);

                // save current playlist
                savePlaylist(Audio58854_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME"));

            }
            else if ("com.ixronia.HumoodAlKhudher.Audio58854.PlaylistManager.action.CANCEL".equals(action)) {
                                                            // cancelling is handled in onStartCommand
            }

        }

    }

    // Handle start command intents
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // check if intent exists
        if (intent != null) {

            // get action
            final String action = intent.getAction();

            // check if it is a cancel request
            if ("com.ixronia.HumoodAlKhudher.Audio58854.PlaylistManager.action.CANCEL".equals(action)) {

                // set cancelled
                cancelled = true;

                // check if playlist file exists
                if (playlistFile != null) {

                    // cancel task
                    playlistFile.state = TaskState.CANCELLED;

                }

                // check if expander exists
                if (expander != null) {

                    // cancel task
                    expander.cancel();

                }

                // stop service
                stopSelf();

            }

        }

        // The superclass queues every intent for onHandleIntent, CANCEL included, where CANCEL
        // does nothing. Cancelling above, on the main thread, lets it reach a task already running
        // on the worker thread.
        return super.onStartCommand(intent, flags, startId);

    }

}
