package com.cytalia.via.config;

/**
 * ViaConfig.equals compares enableSplitTunnel and enableTunnelAll, but not enableKeepAlive.
 */
public final class FeatureFlags {
    public boolean enableTunnelAll; // set from FIPS mode when connecting
    public boolean enableKeepAlive; // ocsp_fallback
    public boolean enableSplitTunnel; // enableocsp
}
