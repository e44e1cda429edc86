package com.cytalia.via.config;

import java.util.Date;
import java.util.List;

/**
 * Parsed VIA config. equals is used to detect a changed config from the server; hashCode always
 * throws.
 */
public final class ViaConfig {
    public String name;
    public String ikeIdentity;
    public String gateway;
    public String serverAddress;
    public List ikePolicies;
    public int serverPort;
    public boolean useNat;
    public boolean useCertificate;
    public int authMethod;
    public boolean strictCertCheck;
    public boolean verifyHostname;
    public int configVersion;
    public VpnOptions vpnOptions;
    public IkeSettings ikeSettings;
    public IkeSettings backupIkeSettings;
    public IkeSettings ipsecSettings;
    public IpsecParameters ipsecParams;
    public IpsecParameters backupIpsecParams;
    public IpsecParameters fallbackIpsecParams;
    public int tunnelMode;
    public List transformSets;
    public int transformCount;
    public List routes;
    public int routeCount;
    public List includedRoutes;
    public int includedRouteCount;
    public List localAddresses;
    public boolean splitTunnelEnabled;
    public int mtu;
    public boolean autoReconnect;
    public boolean rekeyEnabled;
    public boolean dpdEnabled;
    public long sessionTimeoutMillis;
    public String dnsSuffix;
    public int retryCount;
    public FeatureFlags featureFlags;
    public int keepAliveSeconds;
    public int heartbeatSeconds;
    public int repeatSeconds;
    public int extraEntryCount;
    public List extraEntries;

    public String bannerText;

    public Date lastUpdated;

    public boolean isValid() {
        return true;
    }

    /**
     * Compares only some fields. backupIkeSettings, ipsecSettings, backupIpsecParams,
     * fallbackIpsecParams, keepAliveSeconds, extraEntries, extraEntryCount, bannerText,
     * lastUpdated and featureFlags.enableKeepAlive are ignored. Because lastUpdated is skipped,
     * two parses of the same text compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ViaConfig)) {
            return false;
        }

        ViaConfig that = (ViaConfig) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (ikeIdentity != null ? !ikeIdentity.equals(that.ikeIdentity) : that.ikeIdentity != null)
            return false;
        if (gateway != null ? !gateway.equals(that.gateway) : that.gateway != null) return false;
        if (serverAddress != null ? !serverAddress.equals(that.serverAddress) : that.serverAddress != null)
            return false;
        // Lists compare element by element, in order, using each element's equals.
        if (ikePolicies != null ? !ikePolicies.equals(that.ikePolicies) : that.ikePolicies != null)
            return false;
        if (serverPort != that.serverPort) return false;
        if (useNat != that.useNat) return false;
        if (useCertificate != that.useCertificate) return false;
        if (authMethod != that.authMethod) return false;
        if (strictCertCheck != that.strictCertCheck) return false;
        if (verifyHostname != that.verifyHostname) return false;
        if (configVersion != that.configVersion) return false;
        if (vpnOptions != null ? !vpnOptions.equals(that.vpnOptions) : that.vpnOptions != null)
            return false;
        if (ikeSettings != null ? !ikeSettings.equals(that.ikeSettings) : that.ikeSettings != null)
            return false;
        if (ipsecParams != null ? !ipsecParams.equals(that.ipsecParams) : that.ipsecParams != null)
            return false;
        if (tunnelMode != that.tunnelMode) return false;
        if (transformSets != null ? !transformSets.equals(that.transformSets) : that.transformSets != null)
            return false;
        if (transformCount != that.transformCount) return false;
        if (routes != null ? !routes.equals(that.routes) : that.routes != null) return false;
        if (routeCount != that.routeCount) return false;
        if (includedRoutes != null ? !includedRoutes.equals(that.includedRoutes) : that.includedRoutes != null)
            return false;
        if (includedRouteCount != that.includedRouteCount) return false;
        if (localAddresses != null ? !localAddresses.equals(that.localAddresses) : that.localAddresses != null)
            return false;
        if (splitTunnelEnabled != that.splitTunnelEnabled) return false;
        if (mtu != that.mtu) return false;
        if (autoReconnect != that.autoReconnect) return false;
        if (rekeyEnabled != that.rekeyEnabled) return false;
        if (dpdEnabled != that.dpdEnabled) return false;
        if (sessionTimeoutMillis != that.sessionTimeoutMillis) return false;
        if (dnsSuffix != null ? !dnsSuffix.equals(that.dnsSuffix) : that.dnsSuffix != null)
            return false;
        if (retryCount != that.retryCount) return false;
        if (repeatSeconds != that.repeatSeconds) return false;
        if (heartbeatSeconds != that.heartbeatSeconds) return false;

        // Reached only when every earlier field matches. Both configs then need a non-null
        // featureFlags, because it is dereferenced on both sides.
        return featureFlags.enableSplitTunnel == that.featureFlags.enableSplitTunnel && featureFlags.enableTunnelAll == that.featureFlags.enableTunnelAll;
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // Returns null when name is unset.
        return name;
    }
}
