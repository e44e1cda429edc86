/*
 * Turns the time since a SystemClock.elapsedRealtime() reference, in milliseconds, into hours,
 * minutes and seconds text, in verbose or compact form, using the same integer split.
 */
package com.cyletra.via.common.utils;

import android.os.SystemClock;

public class ElapsedTimeFormatter
{
    public static String formatElapsedVerbose(long referenceTime)
    {
        // Truncates to whole seconds, then takes seconds and minutes by modulo 60; hours is what
        // remains and is not capped at 24. Example: 3725000 ms elapsed gives secs 5, mins 2, hours
        // 1, so "1 hour 2 minutes 5 seconds".
        long elapsedTime = (SystemClock.elapsedRealtime() - referenceTime) / 1000;
        final long secs = elapsedTime % 60;
        elapsedTime /= 60;
        final long mins = elapsedTime % 60;
        elapsedTime /= 60;
        final long hours = elapsedTime;
        String retTime = "";
        if (hours > 0)
        {
            retTime = Long.toString(hours) + (hours == 1 ? " hour " : " hours ");
        }
        if (mins > 0)
        {
            retTime += Long.toString(mins) + (mins == 1 ? " minute " : " minutes ");
        }
        // Zero hours or minutes are left out but zero seconds are written, so exactly one hour
        // gives "1 hour 0 seconds".
        if (secs >= 0)
        {
            retTime += Long.toString(secs) + (secs == 1 ? " second" : " seconds");
        }
        return retTime;
    }

    public static String formatElapsedCompact(long referenceTime)
    {
        long elapsedTime = (SystemClock.elapsedRealtime() - referenceTime) / 1000;
        final long secs = elapsedTime % 60;
        elapsedTime /= 60;
        final long mins = elapsedTime % 60;
        elapsedTime /= 60;
        final long hours = elapsedTime;

        // Same split as above, so 3725 s gives "1h 2m 5s". The capacity 10 is only the starting
        // size; the builder grows as needed.
        StringBuilder builder = new StringBuilder(10);

        if (hours > 0)
        {
            builder.append(String.valueOf(hours) + "h ");
        }

        if (mins > 0)
        {
            builder.append(String.valueOf(mins) + "m ");
        }

        if (secs >= 0)
        {
            builder.append(String.valueOf(secs) + "s");
        }

        return builder.toString();
    }
}
