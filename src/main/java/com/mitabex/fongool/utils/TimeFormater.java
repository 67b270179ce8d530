/*
 * Formats a count of seconds as zero-padded hours, minutes and seconds.
 */
package com.mitabex.fongool.utils;

import java.util.Locale;

public class TimeFormater {

    /**
     * Seconds as hours, minutes and seconds, like the time_default string: 3725 gives 01:02:05.
     */
    public static String showRecordingTimeFormat(int seconds) {
        // A negative count gives null, not a string.
        if (seconds < 0) {
            return null;
        }
        // Hours don't wrap: 90061 gives 25:01:01. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
