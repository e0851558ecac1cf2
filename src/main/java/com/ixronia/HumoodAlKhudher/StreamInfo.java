/*
 * Immutable snapshot of station status parsed from the comma-separated body of the status page.
 * parse never throws and never returns null: malformed text yields the shared EMPTY instance,
 * which callers tell apart by identity.
 */
package com.ixronia.HumoodAlKhudher;

/**
 * A radio station's status, as its 7.html page gives it: current listeners, status (1 online, 0
 * offline), peak listeners, max listeners, unique listeners, bitrate and the song playing.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamInfo empty() { return EMPTY; }

    /* The page's body text: seven comma-separated fields, the song title last (it may hold commas) */
    static StreamInfo parse(String body) {
        // The limit of 7 keeps commas inside the title, e.g. "5,1,9,100,4,128,Song, Part 2" gives
        // the title "Song, Part 2".
        String[] fields = body.split(",", 7);
        // Fewer than seven fields, including an empty body, gives EMPTY.
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            // A body such as "0,0,0,0,0,0," gives a new instance rather than EMPTY, so it fails
            // identity checks against empty().
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            // A single non-numeric field, such as a word in a count, makes the whole result EMPTY.
            return EMPTY;
        }
    }

    public int getCurrentListeners() { return currentListeners; }
    public int getStatus() { return status; }
    public int getPeakListeners() { return peakListeners; }
    public int getMaxListeners() { return maxListeners; }
    public int getUniqueListeners() { return uniqueListeners; }
    public int getBitrate() { return bitrate; }
    public String getSongTitle() { return songTitle; }
}
