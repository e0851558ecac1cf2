/*
 * Collects six optional text fields through chained setters, and build passes them to
 * TrackMetadata. A field never set stays null, and each call to build makes a new TrackMetadata
 * from the current values.
 */
package com.ixronia.HumoodAlKhudher;

public class MediaInfoBuilder {
    private String title, artist, album, year, duration, genre;

    public MediaInfoBuilder title(String value) { title = value; return this; }
    public MediaInfoBuilder artist(String value) { artist = value; return this; }
    public MediaInfoBuilder album(String value) { album = value; return this; }
    public MediaInfoBuilder year(String value) { year = value; return this; }
    public MediaInfoBuilder duration(String value) { duration = value; return this; }
    public MediaInfoBuilder genre(String value) { genre = value; return this; }

    public TrackMetadata build() {
        return new TrackMetadata(title, artist, album, year, duration, genre);
    }
}
