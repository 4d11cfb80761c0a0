/*
 * Formats play times and file sizes for the player screens. Both formatSeconds and format produce
 * the clock text, and the size helpers fill caller-supplied format strings with Android's short
 * file size text.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Time and size texts for the players.
 */
final class TimeFormat {
    /**
     * "m:ss" below an hour and "h:mm:ss" from an hour on. Zero or less gives "0:00". Example:
     * 65000 gives "1:05".
     */
    static String format(int millis) {
        if (millis <= 0) return "0:00";
        // Integer division drops partial seconds: 1999 gives 1 second, so "0:01".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Example: 3725000 ms is 3725 seconds, giving hours 1, minutes 2, seconds 5 and "1:02:05".
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    static String formatSeconds(int seconds) {
        // seconds must stay at most 2147483 so the product fits an int.
        return format(seconds * 1000);
    }

    /**
     * format must hold two string placeholders, filled with the done size and then the total size.
     */
    static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    static int toKilobytes(long bytes) {
        // Truncates, so 2047 bytes give 1.
        return (int) (bytes / 1024);
    }
}
