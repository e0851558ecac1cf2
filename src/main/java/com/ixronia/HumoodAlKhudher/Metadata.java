/*
 * Plain holder for a track's title, artist, album, genre and extra entries, all starting empty
 * rather than null.
 */
package com.ixronia.HumoodAlKhudher;

import java.util.ArrayList;
import java.util.List;

final class Metadata {
    Metadata(MetadataOwner owner) {
        this.owner = owner;
        title = "";
        artist = "";
        album = "";
        genre = "";
        extras = new ArrayList();
    }

    final MetadataOwner owner;
    String title;
    String artist;
    String album;
    String genre;
    List extras;
}
