package com.cytalia.via.config;

import java.util.Date;
import java.util.List;

/**
 * Parsed VIA config. equals is used to detect a changed config from the server; hashCode always
 * throws.
 */
public final class ViaConfig {
    public String name; // name
    public String ikeIdentity; // user
    public String gateway; // role
    public String serverAddress; // support_email_address
    public List<String> ikePolicies; // dns_suffix_list
    public int serverPort; // client_netmask as prefix length
    public boolean useNat; // via_enable_suiteb
    public boolean useCertificate; // via_enable_ikev2
    public int authMethod; // via_ikev2_auth
    public boolean strictCertCheck; // via_enable_supplicant
    public boolean verifyHostname; // via_auto_launch_supplicant
    public int configVersion; // enablefips
    public VpnOptions vpnOptions; // login
    public IkeSettings ikeSettings; // the ike section in use
    public IkeSettings backupIkeSettings; // ike, ike_version 1
    public IkeSettings ipsecSettings; // ike, ike_version 2
    public IpsecParameters ipsecParams; // the ipsec section in use
    public IpsecParameters backupIpsecParams; // ipsec after the IKEv1 section
    public IpsecParameters fallbackIpsecParams; // ipsec after the IKEv2 section
    public int tunnelMode; // num_controllers
    public List<ControllerEntry> transformSets; // controllers
    public int transformCount; // num_auth_profiles
    public List<IkeSetting> routes; // auth_profiles
    public int routeCount; // num_split_tunnels
    public List<SplitTunnelRoute> includedRoutes; // split_tunnels
    public int includedRouteCount; // num_wlan_profiles
    public List<WifiProfile> localAddresses; // client_wlan_profiles
    public boolean splitTunnelEnabled; // dst_traffic_block_selectors (drop networks on)
    public int mtu; // via_mtu
    public boolean allowUserDisconnect; // allow_user_disconnect
    public boolean rekeyEnabled; // via_lockdown_all_settings
    public boolean dpdEnabled; // via_controllers_load_balance
    public long sessionTimeoutMillis; // via_banner_message_reappear_timeout (hours)
    public String dnsSuffix; // via_banner_message
    public int retryCount; // tos_dscp as TOS byte
    public FeatureFlags featureFlags; // OCSP
    public int keepAliveSeconds; // login via_max_timeout (minutes)
    public int heartbeatSeconds; // via_cc_log_enable
    public int repeatSeconds; // num_dst_traffic_block_selectors
    public int extraEntryCount; // number of rdn
    public List<VpnAuthCredentials> extraEntries; // rdns

    public String bannerText; // dst_traffic_block as "address/prefix;..." (drop networks)

    public Date lastUpdated; // parse time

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
        if (allowUserDisconnect != that.allowUserDisconnect) return false;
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
