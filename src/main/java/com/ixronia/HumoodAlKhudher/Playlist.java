/*
 * Holds a built playlist's tracks and the player's place in it. next and previous step by position
 * through the private moveTo. A position equals the track index in sequential order and is mapped
 * through order when shuffled. order counts only while its size equals the track count, so tracks
 * added after shuffle() bring back sequential stepping until shuffle is called again.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Built by PlaylistExpander or read by PlaylistFile. The id is a path "AudioNNNNN/playlist_...".
public class Playlist {
    final String id, name;
    final List<AudioItem> tracks = new ArrayList<AudioItem>();
    // Play sequence of track indexes, used while the play order is SHUFFLE.
    final List<Integer> order = new ArrayList<Integer>();
    // Text properties copied from the template (description, author...), by key.
    final Map<String, String> properties = new HashMap<String, String>();
    // creationTime: when the tracks were built; a saved file is as old as this.
    long creationTime, modificationTime;
    /**
     * currentIndex is -1 when there is no current track; getCurrentItem then returns null.
     */
    int currentIndex = -1, currentPosition;
    PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlayerState playerState = PlayerState.Stopped;
    PlaylistExpandPolicy expandPolicy;
    String ownerClass;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    // True when a track type names a remote playlist, which must be expanded off the main thread.
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        // Returns at the first PLAYLIST type, so an empty types array gives false.
        for (String type : context.getResources().getStringArray(typesArrayId)) {
            if (AudioItem.Type.of(type) == AudioItem.Type.PLAYLIST) return true;
        }
        return false;
    }

    public static void checkState() { }

    public String getId() { return id; }
    /**
     * For the id "Audio1/playlist_a" the folder is "Audio1"; an id without a slash is its own
     * folder.
     */
    public String getFolder() { int slash = id.indexOf('/'); return slash < 0 ? id : id.substring(0, slash); }
    public String getName() { return name; }
    /**
     * These property getters return null when the template gave no such property.
     */
    public String getDescription() { return properties.get("description"); }
    public String getSettings() { return properties.get("settings"); }
    public String getExtras() { return properties.get("extras"); }
    public String getFlags() { return properties.get("flags"); }
    public String getMetadata() { return properties.get("metadata"); }
    public String getAuthor() { return properties.get("author"); }
    public String getCoverImage() { return properties.get("coverImage"); }
    public String getLink() { return properties.get("link"); }
    public long getCreationTime() { return creationTime; }
    public long getModificationTime() { return modificationTime; }
    public int getCurrentPosition() { return currentPosition; }
    public List<AudioItem> getTracks() { return tracks; }

    public PlayOrder getPlayOrder() { return playOrder; }
    public void setPlayOrder(PlayOrder playOrder) { this.playOrder = playOrder; }
    public RepeatMode getRepeatMode() { return repeatMode; }
    public void setRepeatMode(RepeatMode repeatMode) { this.repeatMode = repeatMode; }
    public PlayerState getPlayerState() { return playerState; }
    public void setPlayerState(PlayerState playerState) { this.playerState = playerState; }

    /**
     * Rebuilds order as 0 to size-1 and shuffles it, so it must be called again after the tracks
     * change.
     */
    public void shuffle() {
        order.clear();
        for (int i = 0; i < tracks.size(); i++) order.add(i);
        Collections.shuffle(order);
    }

    public int size() { return tracks.size(); }
    public AudioItem getItem(int index) { return tracks.get(index); }
    public String getTrackUri(int index) { return tracks.get(index).getUri(); }
    public boolean isValidIndex(int index) { return index >= 0 && index < tracks.size(); }
    public int getCurrentIndex() { return currentIndex; }
    public void setCurrentIndex(int index) { currentIndex = index; }
    public boolean isCurrentIndex(int index) { return index == currentIndex; }
    public AudioItem getCurrentItem() { return isValidIndex(currentIndex) ? tracks.get(currentIndex) : null; }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) if (tracks.get(i).matches(item)) return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) if (TextUtils.equals(tracks.get(i).getUri(), uri)) return i;
        return -1;
    }

    // Moves to the next track in play order. A manual move leaves ONE_TRACK; past the end it wraps
    // only with ALL_TRACKS. Returns false when it stays where it was.
    public boolean next(TrackAdvanceReason reason) {
        // When a track ends under ONE_TRACK, the index stays put, and the result is true only if
        // there is a current track.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != TrackAdvanceReason.MANUAL) return isValidIndex(currentIndex);
        // From index -1 in sequential order this moves to 0; when shuffled, order.indexOf(-1) is
        // -1, so it moves to the first shuffled track.
        return moveTo(positionOf(currentIndex) + 1);
    }

    public boolean previous() {
        return moveTo(positionOf(currentIndex) - 1);
    }

    private boolean moveTo(int position) {
        if (tracks.isEmpty()) return false;
        if (position < 0 || position >= tracks.size()) {
            // With 3 tracks, position 3 gives false under OFF and wraps to 0 under ALL_TRACKS;
            // position -1 wraps to 2.
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = position < 0 ? tracks.size() - 1 : 0;
        }
        currentIndex = shuffled() ? order.get(position) : position;
        return true;
    }

    private int positionOf(int index) { return shuffled() ? order.indexOf(index) : index; }

    /**
     * An order of the wrong size, left over after the tracks changed, is ignored so it cannot give
     * indexes out of range.
     */
    private boolean shuffled() { return playOrder == PlayOrder.SHUFFLE && order.size() == tracks.size(); }

    // Same playlist: the same id, though maybe another copy of it.
    public boolean isSamePlaylist(Playlist other) { return other != null && id.equals(other.id); }

    // The very same object.
    public boolean isIdentical(Object other) { return this == other; }
}
