package com.ixronia.HumoodAlKhudher;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on; a negative time is 0:00.
 */
public final class TimeFormat {
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        // Example: 3,725,000 ms is 3725 s and gives 1:02:05, and % 60 keeps the minutes below 60.
        // 59,999 ms drops the fraction and gives 0:59.
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }
}
