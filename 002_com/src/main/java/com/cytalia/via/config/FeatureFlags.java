package com.cytalia.via.config;

/**
 * ViaConfig.equals compares enableSplitTunnel and enableTunnelAll, but not enableKeepAlive.
 */
public final class FeatureFlags {
    public boolean enableTunnelAll;
    public boolean enableKeepAlive;
    public boolean enableSplitTunnel;
}
