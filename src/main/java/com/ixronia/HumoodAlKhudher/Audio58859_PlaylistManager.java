/*
 * Takes playlist load, expand and save requests on an IntentService worker thread, one at a time,
 * and announces every outcome with a broadcast. onHandleIntent picks a branch by action. LOAD
 * reads a PlaylistFile and rejects data older than a maximum age, EXPAND builds a new playlist
 * from the held one plus tracks taken from string-array resources, and SAVE writes the held
 * playlist to a file. A static field holds the most recent playlist for callers via getPlaylist
 * and setPlaylist, so EXPAND and SAVE rely on it having been filled first. A CANCEL intent is
 * acted on in onStartCommand on the main thread, where it can reach an operation already running.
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
 * An {@link IntentService} subclass for handling load, expand, save, and cancel
 * playlist operations in a background thread, and communicate their progress.
 */
public class Audio58859_PlaylistManager extends IntentService {
    /**
     * Status of the latest step; setStatus alone writes it after the initializer and also persists
     * it, and the error and not-loaded broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Raised by CANCEL on the main thread and checked by the worker thread; no code here clears
     * it, so it stays set for this instance's lifetime.
     */
    private volatile boolean cancelled;
    /**
     * Active read or write task; each load and save replaces it, letting onStartCommand and
     * onDestroy flag the running one as cancelled.
     */
    private volatile PlaylistFile file;
    /**
     * Builder used by EXPAND, held in a field so a CANCEL on the main thread can call cancel on it
     * while it builds.
     */
    private volatile PlaylistExpander expander;
    /**
     * Static so it survives across service instances; EXPAND uses it as the template and SAVE as
     * the data to write.
     */
    private static Playlist playlist;

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Gives back a playlist only if the read did not fail or get cancelled and the data is young
     * enough; on every other path it returns null and leaves the reason in status. Passing a
     * maxAge of zero or less skips the age test.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        file = new PlaylistFile();
        if (file != null) {
            try {
                // The age is taken from when reading starts, so reading time does not add to it.
                long now = System.currentTimeMillis();
                file.read(this, filename);
                if (!file.isCancelled() && !file.isFailed()) {
                    long age = now-file.timestamp;

                    // Default maxAge is 86,400,000 ms: a timestamp 100,000,000 ms old makes the
                    // result STALE with null, and one 5,000 ms old makes it FRESH. A future
                    // timestamp gives a negative age and also counts as stale.
                    if (maxAge>0 && (age<0 || age>maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = file.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Uses the stored preference instead of the field, so any context can query it with no service
     * instance; it falls back to UNKNOWN when nothing is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        Audio58859_PlaylistManager.playlist = playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING before any write; an
     * IOException ends in ERROR_SAVING too, with the filename in the broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field during the write so onStartCommand can reach the task.
        file = new PlaylistFile(playlist);
        if (file == null) return;

        try {
            file.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Sets the field and then commits synchronously, so the static queries see the new status once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Reads the status field, so setStatus has to run first; filename and playlistId go in only
     * when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * An expand also counts as loading, and isSaving likewise includes EXPANDING, so both are true
     * while expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The superclass uses this name for the worker thread that onHandleIntent runs on.
     */
    public Audio58859_PlaylistManager() {
        super("Audio58859_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // a save in progress is left alone
            if (file != null && (file.isPending() || file.isRunning())) file.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in turn; a null intent or an unknown
     * action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is saved before the filename is checked, so status queries show the load
                // as started right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel overrides whatever was loaded, whether it came from the flag, the file
                // task's state, or an expander still held from an earlier EXPAND.
                if (cancelled || (file != null && file.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static field is updated before broadcasting, so a receiver that
                        // calls getPlaylist gets the new playlist.
                        Audio58859_PlaylistManager.playlist = playlist;
                        broadcast.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // The attached status explains the miss: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the read reported failure without throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            }
            else if ("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read a single time; the build keeps using this reference even if setPlaylist
                // swaps the field meanwhile.
                Playlist template = Audio58859_PlaylistManager.playlist;

                if (template != null) {
                    String templateId = template.getId();

                    // Each id has to refer to a string-array resource, and each defaults to 0 when
                    // its extra is missing.
                    int filesResId = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving, but a null one does not; with the flag
                    // set, savePlaylist then receives null and reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel already seen is reported straight away, and no new expander is
                    // made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, template.getId());
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so a CANCEL can call cancel on
                            // it partway through.
                            expander = new PlaylistExpander(template.getId(), template.getName());
                            if (expander != null){
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist takes the template's description, settings,
                                // flags and extras, then gets its tracks from the four arrays.
                                playlist = expander.setDescription(template.getDescription())
                                        .setSettings(template.getSettings())
                                        .setFlags(template.getFlags())
                                        .setExtras(template.getExtras())
                                        .addTracks(files,titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during the build leaves the expander cancelled. When playlist is
                    // null and status already reads CANCELLED_EXPANDING, the final branch skips
                    // ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, templateId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The result replaces the template in the static field before
                            // PLAYLIST_EXPANDED goes out carrying its id.
                            Audio58859_PlaylistManager.playlist = playlist;
                            broadcast.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcast);
                        }
                        // The save comes after the expanded broadcast, so receivers learn of the
                        // expansion first; savePlaylist then takes status from SAVING to SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, templateId);
                    }
                }
                else {
                    // No held playlist means no template, so this error broadcast has no filename
                    // and no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if ("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.action.SAVE".equals(action)) {
                // Set to SAVING up front so isSaving is true at once; savePlaylist checks both the
                // held playlist and the filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio58859_PlaylistManager.playlist;
                String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }


    /**
     * Called on the main thread for each start request before its intent is queued, so CANCEL acts
     * even while the worker is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.ixronia.HumoodAlKhudher.Audio58859.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // The worker's LOAD and EXPAND checks read this flag, while file and expander are
                // told directly so running work can see the cancel.
                cancelled = true;
                if (file != null) file.state = TaskState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
