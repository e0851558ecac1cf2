/*
 * Holds six string tags of one track in final fields that code in the package can read, with
 * getters for four of them; empty() returns a record with every field null, for when no tags could
 * be read.
 */
package com.ixronia.HumoodAlKhudher;

// Tags read from an audio file; built by MediaInfoBuilder.
public class TrackMetadata {
    /**
     * Any of these can be null; title and duration have no getter and are read directly within the
     * package.
     */
    final String title, artist, album, year, duration, genre;

    TrackMetadata(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    public static TrackMetadata empty() {
        return new TrackMetadata(null, null, null, null, null, null);
    }

    public String getArtist() { return artist; }
    public String getAlbum() { return album; }
    public String getYear() { return year; }
    public String getGenre() { return genre; }
}
