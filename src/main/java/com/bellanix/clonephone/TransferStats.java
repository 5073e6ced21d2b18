/*
 * Turns byte counts, speeds and seconds into the short texts that the pickers and the transfer
 * dashboard show.
 */
package com.bellanix.clonephone;

import java.util.Locale;

final class TransferStats {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private TransferStats() {}

    /** 0 gives "0 B", 1536 gives "1.5 KB", 5 * 1024 * 1024 gives "5.0 MB". */
    static String size(long bytes) {
        if (bytes < 1024) return Math.max(0, bytes) + " B";
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) { value /= 1024; unit++; }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }

    static String speed(long bytesPerSecond) {
        return bytesPerSecond <= 0 ? UiText.t(138) : size(bytesPerSecond) + "/s";
    }

    /** Time left for the rest of the bytes at the given speed, in hours, minutes and seconds. */
    static String remaining(long bytesLeft, long bytesPerSecond) {
        if (bytesLeft <= 0) return UiText.t(137);
        if (bytesPerSecond <= 0) return UiText.t(138);
        long seconds = (bytesLeft + bytesPerSecond - 1) / bytesPerSecond;
        long hours = seconds / 3600, minutes = seconds % 3600 / 60;
        if (hours > 0) return hours + UiText.t(139) + minutes + UiText.t(140);
        if (minutes > 0) return minutes + UiText.t(141) + seconds % 60 + UiText.t(142);
        return seconds + UiText.t(142);
    }
}
