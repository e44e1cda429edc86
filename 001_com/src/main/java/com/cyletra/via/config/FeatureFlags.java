/*
 * Three independent boolean switches, false by default, with no equality override.
 */
package com.cyletra.via.config;

public final class FeatureFlags
{
    public boolean traceEnabled;
    public boolean logEnabled;
    public boolean debugEnabled;
}
