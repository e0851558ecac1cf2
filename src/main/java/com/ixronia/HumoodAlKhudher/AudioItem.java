/*
 * Describes one playlist track as an immutable value that crosses process boundaries as a Parcel.
 * It identifies the track by its URI and type, and treats every type but ASSET as remote.
 */
package com.ixronia.HumoodAlKhudher;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

// One track: an asset name under assets/<playlist folder>/ or a URL.
public class AudioItem implements Parcelable {
    // The words of the AudioNNNNN_track_types arrays, in upper case.
    public enum Type {
        ASSET, REMOTE, STREAM, PLAYLIST;

        /**
         * Only STREAM counts as live. The service does not allow seeking on live items.
         */
        public boolean isLiveStream() { return this == STREAM; }

        /**
         * Text is trimmed and upper-cased with Locale.US, so " remote " gives REMOTE. An unknown
         * word throws IllegalArgumentException.
         */
        static Type of(String word) { return valueOf(word.trim().toUpperCase(Locale.US)); }
    }

    final String uri, title, description, artist, album, year;
    final Type type;

    AudioItem(String uri, String title, String description, Type type, String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public static AudioItem empty() {
        // Every field is null, so isAsset and isRemote both return false.
        return new AudioItem(null, null, null, null, null, null, null);
    }

    public String getTitle() { return title; }
    public String getUri() { return uri; }
    /**
     * Returns the description field.
     */
    public String getGenre() { return description; }
    public String getArtist() { return artist; }
    public String getAlbum() { return album; }
    public String getYear() { return year; }
    public Type getType() { return type; }
    public boolean isAsset() { return type == Type.ASSET; }
    /**
     * A null type is neither asset nor remote. REMOTE, STREAM and PLAYLIST all count as remote.
     */
    public boolean isRemote() { return type != null && type != Type.ASSET; }

    public boolean matches(AudioItem other) {
        // Only the URI and type are compared, so two items with different titles but the same
        // source match.
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item, while null and non-null do not.
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels as its constant name, or as null, and createFromParcel turns it back
        // with valueOf.
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString(), title = in.readString(), description = in.readString(), type = in.readString();
            // The last three arguments are read in Java's left-to-right argument order, which
            // matches the write order of artist, album and year.
            return new AudioItem(uri, title, description, type == null ? null : Type.valueOf(type), in.readString(), in.readString(), in.readString());
        }

        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
