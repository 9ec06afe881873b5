package com.draridor.abdulkadirsehitoglu;

import java.util.Locale;

/**
 * Formats playback positions for display.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values show as "0:00".
     */
    public static String formatTime(int millis)
    {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
