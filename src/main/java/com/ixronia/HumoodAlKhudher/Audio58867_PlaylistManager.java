/*
 * Runs playlist load, expand and save requests one at a time on a background thread, reports each
 * outcome as a broadcast, and stores progress as a status in shared preferences that other
 * components read through the static helpers. LOAD reads a file, checks its age and publishes the
 * result as the process-wide current playlist. EXPAND rebuilds that current playlist with tracks
 * from string-array resources and can then save it, while SAVE writes the current playlist as it
 * is. CANCEL is acted on in onStartCommand: it sets a flag and cancels the file task or expander
 * in progress, and the handler checks for this after each step.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio58867_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance while the process lives; LOAD and EXPAND
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the handler thread, hence volatile;
     * nothing resets it, so it also cancels every later request this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel the expansion in progress; each
     * EXPAND replaces it.
     */
    private volatile PlaylistExpander expander;
    /**
     * Kept in a field so a CANCEL or onDestroy can mark the current read or write cancelled; each
     * load and save replaces it.
     */
    private volatile PlaylistFile storage;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report it as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio58867_PlaylistManager() {
        super("Audio58867_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only for a fresh, completed read, and otherwise null. A cancelled or
     * failed read that throws no exception leaves the status at LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        storage = new PlaylistFile();
        if (storage == null) return playlist;

        try {
            // The time is taken before reading, so the duration of the read does not count toward
            // the file's age.
            final long then   = System.currentTimeMillis();
            storage.read(this, filename);

            if (storage.isCancelled() || storage.isFailed()) return playlist;

            final long age = then - storage.timestamp;
            // A maxAgeMilliseconds of zero or less turns the age check off. Example: with the
            // one-day default of 86400000 and a file written 90000000 ms earlier, the age exceeds
            // the limit and the file is STALE. A timestamp later than now gives a negative age,
            // which also counts as stale.
            if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                playlist = storage.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else {
                // file is too old
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // A missing file is an expected outcome, so it is recorded as a status and no stack
            // trace is printed.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so callers outside the service can query
     * progress; it returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the STATUS key must match the ones used by setStatus.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null &&
            sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, or a null or empty
     * filename, ends in ERROR_SAVING, and the error broadcast then carries no filename when it is
     * null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
            filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // onDestroy leaves this write running because the status is SAVING, but a CANCEL request
        // still marks it cancelled.
        storage = new PlaylistFile(playlist);
        if (storage == null) return;

        try {
            storage.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(savedIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so other components see the new status once this returns. The
     * field must be set before any broadcastError call, because that method reports it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The reason for the error is the current status, so the caller must set the status first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers check the persisted status, so they report what the last handled request
     * reached, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A read or expansion still pending or running is cancelled, but a save is allowed to
        // continue.
        if (status != PlaylistStatus.SAVING &&
            storage != null &&
            (storage.isPending() || storage.isRunning())) {
            storage.state = TaskState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
                // If the caller supplies no age limit, files older than one day (86400000 ms) are
                // rejected as stale.
                final long maxAgeMilliseconds = intent.getLongExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after the read, so a CANCEL that arrives during it yields
                    // CANCELLED_LOADING even if the file was read. An expander this instance
                    // cancelled earlier also counts.
                    if (cancelled ||
                        (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING,
                    // or LOADING when the read failed or was cancelled without an exception.
                    notLoadedIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedIntent);
                }
            } else if ("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                final String playlistId;
                final int fileNamesResId, trackTitlesResId, trackDescrsResId, trackTypesResId;
                final String saveFilename;
                final boolean saveAfterExpanding;
                // Expansion only works on a playlist that was already loaded; without one, the
                // request ends in ERROR_EXPANDING.
                playlist = getCurrentPlaylist();

                if (playlist != null) {
                    playlistId         = playlist.getId();
                    // Each of the four IDs must name a string array; the default of 0 is not a
                    // valid resource ID.
                    fileNamesResId     = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID", 0);
                    trackTitlesResId   = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID", 0);
                    trackDescrsResId   = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId    = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveFilename       = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so saving can still be
                    // requested; savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding =
                            !"".equals(saveFilename) &&
                            intent.getBooleanExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Nulling the playlist makes the final branch skip EXPANDED. It also skips
                // ERROR_EXPANDING, because the status is already CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                    playlist = null;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                        if (expander != null) {
                            final String[] fileNames   = res.getStringArray(fileNamesResId);
                            final String[] trackTitles = res.getStringArray(trackTitlesResId);
                            final String[] trackDescrs = res.getStringArray(trackDescrsResId);
                            final String[] trackTypes  = res.getStringArray(trackTypesResId);
                            // The rebuilt playlist keeps the id, name, description, times and
                            // current index of the loaded one and gains the resource tracks.
                            playlist = expander
                                .setDescription(playlist.getDescription())
                                .setCreationTime(playlist.getCreationTime())
                                .setModificationTime(playlist.getModificationTime())
                                .setCurrentIndex(playlist.getCurrentIndex())
                                .addTracks(fileNames, trackTitles, trackDescrs, trackTypes)
                                .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // A CANCEL that arrives while the tracks are being built cancels the expander, and
                // that check takes priority over a built playlist.
                if (expander != null && expander.isCancelled()) {
                    // cancelled: don't broadcast "EXPANDED"
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // a later SAVE or EXPAND works on it.
                        setCurrentPlaylist(playlist);
                        expandedIntent.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                        sendBroadcast(expandedIntent);
                    }

                    // The save runs after the EXPANDED broadcast, moving the status on to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFilename);
                    }
                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.action.SAVE".equals(action)) {
                // The status is set here so that SAVING is visible before savePlaylist validates
                // its input; a null current playlist still ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME"));
            } else if ("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing, cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while an earlier request is still being handled. The CANCEL intent itself is
        // still queued and ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixronia.HumoodAlKhudher.Audio58867.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which repeats the cancellation for any task
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
