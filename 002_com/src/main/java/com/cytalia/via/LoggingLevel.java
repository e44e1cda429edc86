/*
 * Enumerates five logging levels, each pairing a string resource id for display with a one-letter
 * option code.
 */
package com.cytalia.via;

public enum LoggingLevel {
    VERBOSE(R.string.logging_level_verbose, "V"),
    DEBUG(R.string.logging_level_debug, "D"),
    INFO(R.string.logging_level_info, "I"),
    WARNING(R.string.logging_level_warning, "W"),
    ERROR(R.string.logging_level_error, "E");

    private final int strRid;
    private String option;

    LoggingLevel(final int strResId, final String loggingOption) {
        strRid = strResId;
        option = loggingOption;
    }

    /**
     * Returns the letter given in the constant's declaration, e.g. "W" for WARNING.
     */
    public String getOption() {
        return option;
    }

    public int getStringRid() {
        return strRid;
    }
}
