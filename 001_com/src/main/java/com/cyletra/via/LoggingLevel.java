/*
 * Pairs each logging level with a display string resource and the one-letter logcat priority that
 * Logger appends after "*:" in its filter.
 */
package com.cyletra.via;

public enum  LoggingLevel {
    VERBOSE(R.string.logging_level_verbose, "V"),
    DEBUG(R.string.logging_level_debug, "D"),
    INFO(R.string.logging_level_info, "I"),
    WARNING(R.string.logging_level_warning, "W"),
    ERROR(R.string.logging_level_error, "E");

    private final int strRid;

    private String option;

    LoggingLevel(int strRid, String opt) {
        this.strRid = strRid;
        this.option = opt;
    }

    public String getOption() {
        return option;
    }

    public int getStringRid() {
        return strRid;
    }
}
