/*
 * Saves one Playlist as a UTF-8 JSON object in an app-private file and rebuilds it from that file.
 * write turns every playlist field plus the tracks and order arrays into JSON, and read parses the
 * same keys into a new Playlist that toPlaylist then returns. Both methods set the shared state to
 * RUNNING on entry and to DONE at the end unless it became CANCELLED meanwhile. Parse and I/O
 * errors set FAILED and reach the caller as IOException.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * A playlist saved as JSON in a private file. timestamp is the playlist's creation time, when its
 * tracks were built, so saving it again does not make it younger.
 */
public class PlaylistFile {
    /**
     * Volatile so that a CANCELLED value stored from another thread is seen by the read loop and
     * by the final state checks without locking.
     */
    public volatile TaskState state = TaskState.PENDING;
    public long timestamp;
    private Playlist playlist;

    /**
     * Empty instance for reading: playlist stays null until read succeeds, so write needs a
     * successful read first.
     */
    public PlaylistFile() { }

    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
        timestamp = playlist.creationTime;
    }

    public boolean isCancelled() { return state == TaskState.CANCELLED; }
    public boolean isFailed() { return state == TaskState.FAILED; }
    public boolean isPending() { return state == TaskState.PENDING; }
    public boolean isRunning() { return state == TaskState.RUNNING; }

    /**
     * context is not used; this returns whatever the constructor or read stored, or null if
     * neither has.
     */
    public Playlist toPlaylist(Context context) { return playlist; }

    // Throws FileNotFoundException when there is no such file.
    public void read(Context context, String filename) throws IOException {
        state = TaskState.RUNNING;
        try {
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks and stops early once state is CANCELLED; the check below
                // then drops the partial bytes.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }
            // A cancelled read returns quietly, leaving playlist as it was and state as CANCELLED.
            if (isCancelled()) return;
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // id is required, so a missing id throws JSONException and ends as FAILED. A missing
            // name becomes null, which matches write, since write omits a null name.
            Playlist read = new Playlist(json.getString("id"), json.optString("name", null));
            JSONObject properties = json.getJSONObject("properties");
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                read.properties.put(key, properties.getString(key));
            }
            // Both the restored playlist and this object take the saved creation time, so a later
            // write keeps it unchanged.
            read.creationTime = timestamp = json.getLong("timestamp");
            read.modificationTime = json.getLong("modificationTime");
            read.currentIndex = json.getInt("currentIndex");
            read.currentPosition = json.getInt("currentPosition");
            read.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
            read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            read.playerState = PlayerState.valueOf(json.getString("playerState"));
            // The key is absent when the policy was null at write time, so absence maps back to
            // null.
            read.expandPolicy = json.has("expandPolicy") ? PlaylistExpandPolicy.valueOf(json.getString("expandPolicy")) : null;
            read.ownerClass = json.optString("ownerClass", null);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri and type must be present; title, description, artist, album and year fall
                // back to null.
                read.tracks.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")),
                        track.optString("artist", null), track.optString("album", null), track.optString("year", null)));
            }
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) read.order.add(order.getInt(i));
            // Assigned only after every key has parsed, so a failure part way through keeps the
            // previous playlist.
            playlist = read;
            if (!isCancelled()) state = TaskState.DONE;
        } catch (JSONException ex) {
            state = TaskState.FAILED;
            throw new IOException(ex);
        } catch (IOException ex) {
            state = TaskState.FAILED;
            throw ex;
        }
    }

    public void write(Context context, String filename) throws IOException {
        state = TaskState.RUNNING;
        try {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id).putOpt("name", playlist.name);
            JSONObject properties = new JSONObject();
            for (Map.Entry<String, String> property : playlist.properties.entrySet()) {
                properties.putOpt(property.getKey(), property.getValue());
            }
            // Enums are stored by name() so that read can rebuild them with valueOf.
            json.put("properties", properties).put("timestamp", timestamp)
                    .put("modificationTime", playlist.modificationTime)
                    .put("currentIndex", playlist.currentIndex).put("currentPosition", playlist.currentPosition)
                    .put("playOrder", playlist.playOrder.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("playerState", playlist.playerState.name())
                    .putOpt("expandPolicy", playlist.expandPolicy == null ? null : playlist.expandPolicy.name())
                    .putOpt("ownerClass", playlist.ownerClass);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject().put("uri", item.uri).putOpt("title", item.title)
                        .putOpt("description", item.description).put("type", item.type.name())
                        .putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
            }
            json.put("tracks", tracks).put("order", new JSONArray(playlist.order));
            // The JSON is fully built before the file is opened, so a JSONException leaves any
            // existing file untouched; MODE_PRIVATE replaces the old content rather than
            // appending.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Cancelling does not stop the write: the file is still saved, but state stays
            // CANCELLED.
            if (!isCancelled()) state = TaskState.DONE;
        } catch (JSONException ex) {
            state = TaskState.FAILED;
            throw new IOException(ex);
        } catch (IOException ex) {
            state = TaskState.FAILED;
            throw ex;
        }
    }
}
