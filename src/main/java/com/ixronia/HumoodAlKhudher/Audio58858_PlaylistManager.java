/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. onHandleIntent dispatches on the action. LOAD reads a
 * PlaylistFile and checks its age, EXPAND copies the held playlist's fields into a
 * PlaylistExpander and adds tracks from string-array resources, and SAVE writes the held playlist
 * out. The last loaded or expanded playlist lives in a static field shared through getPlaylist and
 * setPlaylist, so EXPAND and SAVE need an earlier LOAD, EXPAND or setPlaylist. CANCEL is caught in
 * onStartCommand on the main thread so it can reach work already under way.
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
public class Audio58858_PlaylistManager extends IntentService {
    /**
     * Status of the latest step, kept in memory so the error and not-loaded broadcasts can attach
     * it; besides the initializer, setStatus is its only writer and also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request on the main thread and read by the worker thread; nothing here sets
     * it back to false, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Current read or write task, replaced on each load and save so onStartCommand and onDestroy
     * can mark whichever one is active as cancelled.
     */
    private volatile PlaylistFile file;
    /**
     * Builder for the current or last EXPAND, held in a field so a CANCEL arriving on the main
     * thread can call cancel on it mid-build.
     */
    private volatile PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance; it is the template for EXPAND and the
     * source for SAVE.
     */
    private static Playlist playlist;

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the data is fresh
     * enough; every other path returns null with the reason left in status. A maxAge of zero or
     * less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        file = new PlaylistFile();
        if (file != null) {
            try {
                // Age is measured from the moment reading starts, not from when it ends.
                long now = System.currentTimeMillis();
                file.read(this, filename);
                if (!file.isCancelled() && !file.isFailed()) {
                    long age = now-file.timestamp;

                    // With the default maxAge of 86,400,000 ms, a timestamp 90,000,000 ms old
                    // gives STALE and null, while one 1,000 ms old gives FRESH. A timestamp in the
                    // future makes age negative and also counts as stale.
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
     * Reads the persisted status rather than the field, so it works from any context without a
     * service instance; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixronia.HumoodAlKhudher.Audio58858.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        Audio58858_PlaylistManager.playlist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without writing
     * anything; an IOException is reported the same way but with the filename attached.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field before writing so onStartCommand can reach the task while it is
        // being written.
        file = new PlaylistFile(playlist);
        if (file == null) return;

        try {
            file.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction("com.ixronia.HumoodAlKhudher.Audio58858.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * Updates the field first, then commits the name synchronously so the static status queries
     * see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.ixronia.HumoodAlKhudher.Audio58858.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Takes the status from the field, so callers must call setStatus before this; filename and
     * playlistId are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixronia.HumoodAlKhudher.Audio58858.PlaylistManager.broadcast.ERROR");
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
     * EXPANDING counts as loading here, and isSaving does the same, so both report true during an
     * expand.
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
     * The name passed to the superclass names the worker thread that onHandleIntent runs on.
     */
    public Audio58858_PlaylistManager() {
        super("Audio58858_PlaylistManager");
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
     * Runs on the worker thread, one intent at a time; a null intent or an action matching none of
     * the branches does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixronia.HumoodAlKhudher.Audio58858.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so a status query sees the
                // request as under way at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Any cancel signal wins over the result: the shared flag, the file task's own
                // state, or an expander left from an earlier EXPAND in this instance.
                if (cancelled || (file != null && file.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ixronia.HumoodAlKhudher.Audio58858.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static field is set before the broadcast goes out, so a receiver
                        // calling getPlaylist sees the new playlist.
                        Audio58858_PlaylistManager.playlist = playlist;
                        broadcast.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // Status here gives the reason: STALE, NOT_FOUND or ERROR_LOADING. If the read
                    // reported failure without throwing, it is still LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixronia.HumoodAlKhudher.Audio58858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            }
            else if ("com.ixronia.HumoodAlKhudher.Audio58858.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read once, and the expansion keeps using this reference even
                // if setPlaylist replaces the field meanwhile.
                Playlist template = Audio58858_PlaylistManager.playlist;

                if (template != null) {
                    String templateId = template.getId();

                    // Each id must name a string-array resource; the extras default to 0 when
                    // absent.
                    int filesResId = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel seen before building is reported at once, and no new expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, template.getId());
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before building so onStartCommand can cancel
                            // it mid-build.
                            expander = new PlaylistExpander(template.getId(), template.getName());
                            if (expander != null){
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The result copies the template's description, settings, flags
                                // and extras, then gets tracks from the four arrays.
                                playlist = expander.setDescription(template.getDescription())
                                        .setSettings(template.getSettings())
                                        .setFlags(template.getFlags())
                                        .setExtras(template.getExtras())
                                        .addTracks(files,titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that lands during the build shows as a cancelled expander. When
                    // playlist is null and status is already CANCELLED_EXPANDING, the last branch
                    // sends no ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, templateId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ixronia.HumoodAlKhudher.Audio58858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the template in the static field
                            // before PLAYLIST_EXPANDED is sent with its id.
                            Audio58858_PlaylistManager.playlist = playlist;
                            broadcast.putExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcast);
                        }
                        // Saving follows the expanded broadcast, so receivers hear of the
                        // expansion first; savePlaylist then moves status through SAVING to SAVED
                        // or ERROR_SAVING.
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
                    // With no held playlist there is no template, so the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if ("com.ixronia.HumoodAlKhudher.Audio58858.PlaylistManager.action.SAVE".equals(action)) {
                // Marked SAVING here so isSaving reports true from the start; savePlaylist checks
                // the held playlist and the filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio58858_PlaylistManager.playlist;
                String filename = intent.getStringExtra("com.ixronia.HumoodAlKhudher.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.ixronia.HumoodAlKhudher.Audio58858.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }


    /**
     * Runs on the main thread for every start request, before the intent is queued, so CANCEL
     * takes effect while the worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.ixronia.HumoodAlKhudher.Audio58858.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // The flag is what the worker's LOAD and EXPAND checks read; file and expander are
                // told directly so work already running can notice.
                cancelled = true;
                if (file != null) file.state = TaskState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        // The superclass still queues CANCEL, which reaches onHandleIntent and is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
