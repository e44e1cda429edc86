/*
 * Formats the time elapsed since a SystemClock.elapsedRealtime() reading as compact or worded
 * hours, minutes and seconds, and masks strings for display, keeping an e-mail domain visible.
 */
package com.cytalia.via.common.utils;

import android.os.SystemClock;

public abstract class TextFormatUtils {

    public static String formatElapsedCompact(long fromMillis) {
        // fromMillis must come from elapsedRealtime, the milliseconds-since-boot clock, for the
        // difference to mean anything.
        long elapsedMs = SystemClock.elapsedRealtime() - fromMillis;
        long seconds = elapsedMs / 1000;
        long secondsToDisplay = seconds % 60;
        long minutes = (seconds / 60) % 60;
        long hours = seconds / 3600;

        StringBuilder builder = new StringBuilder(10);

        // Zero hours or minutes are left out: 3725000 ms gives "1h 2m 5s", 3605000 ms gives "1h
        // 5s", and 65000 ms gives "1m 5s".
        if (hours > 0) {
            builder.append(String.valueOf(hours) + "h ");
        }

        if (minutes > 0) {
            builder.append(String.valueOf(minutes) + "m ");
        }

        // Seconds are always written for non-negative elapsed time, so under one second gives
        // "0s"; a negative elapsed time gives a negative remainder and drops this part.
        if (secondsToDisplay >= 0) {
            builder.append(String.valueOf(secondsToDisplay) + "s");
        }

        return builder.toString();
    }

    /**
     * Same split in words: 3725000 ms elapsed gives "1 hour 2 minutes 5 seconds".
     */
    public static String formatElapsedHms(long fromMillis) {
        long elapsedMs = SystemClock.elapsedRealtime() - fromMillis;
        long elapsedSeconds = elapsedMs / 1000;
        long secondsDisplay = elapsedSeconds % 60;
        long elapsedMinutes = elapsedSeconds / 60;
        long minutesDisplay = elapsedMinutes % 60;
        long elapsedHours = elapsedMinutes / 60;
        String h_m_s = "";
        if (elapsedHours > 0) {
            // Words are singular only for exactly 1, so 3601000 ms gives "1 hour 1 second".
            h_m_s += elapsedHours + (elapsedHours == 1 ? " hour " : " hours ");
        }

        if (minutesDisplay > 0) {
            h_m_s += minutesDisplay + (minutesDisplay == 1 ? " minute " : " minutes ");
        }

        if (secondsDisplay >= 0) {
            h_m_s += secondsDisplay + (secondsDisplay == 1 ? " second" : " seconds");
        }

        return h_m_s;
    }

    public static String maskString(String input, String maskChar) {
        if (input == null || input.isEmpty()) return "";
        String m = maskChar;
        // A null or empty mask falls back to "*"; a longer mask repeats once per hidden character,
        // so the output grows.
        if (m == null || m.isEmpty()) m = "*";
        final String email_regex = "^[a-zA-Z0-9_!#$%&'*+/=?`{|}~^.-]+@[a-zA-Z0-9.-]+$";
        if (input.length() < 3) {
            // Inputs of one or two characters are masked entirely, so "ab" gives "**".
            return new String(new char[input.length()]).replace("\0", m);
        } else if (input.matches(email_regex)) {
            /* EMAIL_PATTERN */
            String[] parts = input.split("@");
            // Neither side of the pattern admits '@', so a matching input splits into exactly two
            // parts.
            String uName = parts[0];
            String dName = parts[1];

            if (uName.length() < 2) {
                return new String(new char[uName.length()]).replace("\0", m) + "@" + dName;
            }

            return uName.charAt(0)
                    + new String(new char[uName.length() - 2]).replace("\0", m)
                    + uName.charAt(uName.length() - 1)
                    + "@"
                    + dName;
        } else {
            // "secret" gives "s****t"; any other input of three or more characters keeps only its
            // ends.
            return input.charAt(0)
                    + new String(new char[input.length() - 2]).replace("\0", m)
                    + input.charAt(input.length() - 1);
        }
    }
}
