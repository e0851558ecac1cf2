/*
 * Collects playlist fields and parallel track arrays; build then makes the Playlist in one pass.
 * The preset tracks come first, then each array row in order, and a PLAYLIST row is replaced by
 * the entries of the list it points to. State goes from PENDING to RUNNING to DONE, or to FAILED
 * on an IOException. cancel may come from another thread, so state and the open connection are
 * volatile.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds a Playlist. The screens use it as a builder (new PlaylistExpander(context), path, arrays by
 * resource id); the playlist managers as an expander on their worker thread (new
 * PlaylistExpander(id, name), arrays as strings). Each entry of type PLAYLIST is an M3U or PLS list
 * fetched over HTTP, and its entries take its place. build() returns null on failure or cancel.
 */
public class PlaylistExpander {
    private String id, name;
    private final Map<String, String> properties = new HashMap<String, String>();
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Each element holds four parallel arrays: files, titles, descriptions and types.
     */
    private final List<String[][]> arrays = new ArrayList<String[][]>();
    private long creationTime, modificationTime;
    private int currentIndex = -1, currentPosition;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaylistExpandPolicy expandPolicy;
    private String ownerClass;
    private volatile TaskState state = TaskState.PENDING;
    /**
     * The connection fetch is reading from, kept so cancel can disconnect it; it is null between
     * fetches.
     */
    private volatile HttpURLConnection connection;

    /**
     * The context is not kept; id comes later from setPath.
     */
    public PlaylistExpander(Context context) { }

    public PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public PlaylistExpander setPath(String path) { id = path; return this; }
    public PlaylistExpander setDescription(String value) { properties.put("description", value); return this; }
    public PlaylistExpander setSettings(String value) { properties.put("settings", value); return this; }
    public PlaylistExpander setExtras(String value) { properties.put("extras", value); return this; }
    public PlaylistExpander setFlags(String value) { properties.put("flags", value); return this; }
    public PlaylistExpander setMetadata(String value) { properties.put("metadata", value); return this; }
    public PlaylistExpander setAuthor(String value) { properties.put("author", value); return this; }
    public PlaylistExpander setCoverImage(String value) { properties.put("coverImage", value); return this; }
    public PlaylistExpander setLink(String value) { properties.put("link", value); return this; }
    public PlaylistExpander setCreationTime(long value) { creationTime = value; return this; }
    public PlaylistExpander setModificationTime(long value) { modificationTime = value; return this; }
    public PlaylistExpander setCurrentIndex(int value) { currentIndex = value; return this; }
    public PlaylistExpander setCurrentPosition(int value) { currentPosition = value; return this; }
    public PlaylistExpander setPlayOrder(PlayOrder value) { playOrder = value; return this; }
    public PlaylistExpander setRepeatMode(RepeatMode value) { repeatMode = value; return this; }
    public PlaylistExpander setExpandPolicy(PlaylistExpandPolicy value) { expandPolicy = value; return this; }
    public PlaylistExpander setOwnerClass(String value) { ownerClass = value; return this; }

    // Tracks kept ahead of the ones the arrays give.
    public PlaylistExpander setTracks(List<AudioItem> items) {
        tracks.clear();
        if (items != null) tracks.addAll(items);
        return this;
    }

    public PlaylistExpander setTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
        Resources resources = context.getResources();
        // The resource arrays are read now, so build needs no Context.
        return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
    }

    // Parallel arrays: file (asset name or URL), title, description, type word.
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // The arrays are only stored here; build turns their rows into tracks or fetches them.
        arrays.add(new String[][] { files, titles, descriptions, types });
        return this;
    }

    public void cancel() {
        // Set first, then the open connection is dropped to end a blocking read in fetch.
        state = TaskState.CANCELLED;
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
    }

    public boolean isCancelled() { return state == TaskState.CANCELLED; }
    public boolean isPending() { return state == TaskState.PENDING; }
    public boolean isRunning() { return state == TaskState.RUNNING; }

    public Playlist build() {
        if (isCancelled()) return null;
        state = TaskState.RUNNING;
        Playlist playlist = new Playlist(id, name);
        playlist.properties.putAll(properties);
        playlist.tracks.addAll(tracks);
        try {
            for (String[][] rows : arrays) {
                // Rows are counted by the files array, so the other three arrays must be at least
                // as long.
                for (int i = 0; i < rows[0].length; i++) {
                    AudioItem.Type type = AudioItem.Type.of(rows[3][i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        fetch(rows[0][i], rows[1][i], rows[2][i], playlist.tracks);
                    } else {
                        playlist.tracks.add(new AudioItem(rows[0][i], rows[1][i], rows[2][i], type, null, null, null));
                    }
                    // Checked after each row, so a cancel between fetches stops before the next
                    // network call.
                    if (isCancelled()) return null;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // After a cancel, the disconnect surfaces here as an IOException; the state then stays
            // CANCELLED rather than FAILED.
            if (!isCancelled()) state = TaskState.FAILED;
            return null;
        }
        // A creation time of 0 means none was preset, so the new playlist is stamped with the
        // current time.
        playlist.creationTime = creationTime != 0 ? creationTime : System.currentTimeMillis();
        playlist.modificationTime = modificationTime;
        playlist.currentIndex = currentIndex;
        playlist.currentPosition = currentPosition;
        playlist.playOrder = playOrder;
        playlist.repeatMode = repeatMode;
        playlist.expandPolicy = expandPolicy;
        playlist.ownerClass = ownerClass;
        // The shuffle order is made fresh on each build; none is copied from the expander.
        if (playOrder == PlayOrder.SHUFFLE) playlist.shuffle();
        // A cancel that arrives during the final copy still returns the playlist but leaves the
        // state CANCELLED.
        if (!isCancelled()) state = TaskState.DONE;
        return playlist;
    }

    // Adds the entries of the M3U or PLS list at url. A length of -1 marks a live stream.
    private void fetch(String url, String title, String description, List<AudioItem> into) throws IOException {
        URL base = new URL(url);
        // Stored in the volatile field before reading, so from now on a cancel can disconnect it.
        HttpURLConnection open = connection = (HttpURLConnection) base.openConnection();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(open.getInputStream(), "UTF-8"));
            Map<String, String> pls = new HashMap<String, String>();
            String entryTitle = null, line;
            boolean isPls = false, live = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int equals = line.indexOf('=');
                // A [playlist] header switches to PLS mode. After it, key=value lines are
                // collected, and plain lines no longer become entries.
                if (line.equalsIgnoreCase("[playlist]")) {
                    isPls = true;
                } else if (isPls && equals > 0) {
                    // Keys are lowercased, so File1 and file1 are the same key; a later duplicate
                    // replaces the earlier one.
                    pls.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // For "#EXTINF:-1,Radio One" the text between the 8-character prefix and the
                    // comma is "-1", so live is true and the title is "Radio One";
                    // "#EXTINF:215,Song" gives live false.
                    live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                    entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!isPls && line.length() > 0 && !line.startsWith("#")) {
                    // An M3U entry takes the title and live flag of the EXTINF line before it;
                    // both are then reset so they apply to one entry only.
                    into.add(entry(base, line, entryTitle, title, description, live));
                    entryTitle = null;
                    live = false;
                }
            }
            // Entries are read from file1 upward and stop at the first missing number, so with
            // File1 and File3 only File1 is added. A missing lengthN becomes "null" and counts as
            // not live.
            for (int n = 1; pls.containsKey("file" + n); n++) {
                into.add(entry(base, pls.get("file" + n), pls.get("title" + n), title, description,
                        String.valueOf(pls.get("length" + n)).startsWith("-")));
            }
        } finally {
            // Always disconnected and the field cleared, so a later cancel does not touch a
            // finished connection.
            open.disconnect();
            connection = null;
        }
    }

    private static AudioItem entry(URL base, String file, String entryTitle, String title, String description, boolean live) throws IOException {
        // A relative entry resolves against the list's URL, so "a.mp3" in a list at /x/list.m3u
        // becomes /x/a.mp3 on the same host. An entry without a title of its own takes the
        // PLAYLIST row's title. Live entries become STREAM items, and the others REMOTE.
        return new AudioItem(new URL(base, file).toString(), entryTitle == null || entryTitle.length() == 0 ? title : entryTitle,
                description, live ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE, null, null, null);
    }
}
