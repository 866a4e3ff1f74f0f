/*
 * Turns playback times in milliseconds into clock text for display.
 */
package com.bradator.jordansandhupunjabisongs;

import java.util.Locale;

public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example 65000
     * gives "1:05" and 3725000 gives "1:02:05".
     */
    public static String formatTime(int ms) {
        // Integer division drops leftover milliseconds, so 65999 still gives "1:05"; minutes wrap
        // at 60 because hours are shown separately.
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        // Locale.US keeps the digits ASCII whatever the device's locale is.
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
