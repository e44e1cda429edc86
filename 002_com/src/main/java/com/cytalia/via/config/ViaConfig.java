/*
 * Holds one parsed VIA config as public fields, each commented with its source tag.
 * ConfigStorage.readConfig and ConfigUpdateTask produce it through ConfigParser; ConfigUpdateTask
 * then compares the stored and downloaded copies with equals to decide whether to save the new
 * text and whether profiles changed, and checks fipsMode for a move from 0 to 1. Counts such as
 * controllerCount are separate fields from their lists, and equals checks both.
 */
package com.cytalia.via.config;

import java.util.Date;
import java.util.List;

public final class ViaConfig {
    public String name; // name
    public String user; // user
    public String role; // role
    public String supportEmailAddress; // support_email_address
    public List<String> dnsSuffixList; // dns_suffix_list
    public int clientPrefixLength; // client_netmask as prefix length
    public boolean suiteBEnabled; // via_enable_suiteb
    public boolean ikev2Enabled; // via_enable_ikev2
    public int ikev2Auth; // via_ikev2_auth
    public boolean supplicantEnabled; // via_enable_supplicant
    public boolean autoLaunchSupplicant; // via_auto_launch_supplicant
    /**
     * ConfigUpdateTask sets forceInitMocana when the in-memory config has 0 here and the
     * downloaded one has 1.
     */
    public int fipsMode; // enablefips
    public VpnOptions vpnOptions; // login
    /**
     * Compared by equals through IkeSettings.equals, which skips pskEncrypted, akMode and
     * akPskEncrypted; a downloaded config differing only there is therefore not saved by
     * ConfigUpdateTask when a stored file exists.
     */
    public IkeSettings ikeSettings; // the ike section in use
    public IkeSettings ikev1Settings; // ike, ike_version 1
    public IkeSettings ikev2Settings; // ike, ike_version 2
    /**
     * Compared through IpsecParameters.equals, which covers its transform sets in order.
     */
    public IpsecParameters ipsecParams; // the ipsec section in use
    public IpsecParameters ikev1IpsecParams; // ipsec after the IKEv1 section
    public IpsecParameters ikev2IpsecParams; // ipsec after the IKEv2 section
    public int controllerCount; // num_controllers
    /**
     * Lists are compared with List.equals, so element order matters and each element's own equals
     * is used; IkeSetting compares only name and label.
     */
    public List<ControllerEntry> controllers; // controllers
    public int authProfileCount; // num_auth_profiles
    public List<IkeSetting> authProfiles; // auth_profiles
    public int splitTunnelCount; // num_split_tunnels
    public List<SplitTunnelRoute> splitTunnels; // split_tunnels
    public int wlanProfileCount; // num_wlan_profiles
    public List<WifiProfile> wlanProfiles; // client_wlan_profiles
    public boolean dstTrafficBlockEnabled; // dst_traffic_block_selectors (drop networks on)
    public int mtu; // via_mtu
    public boolean allowUserDisconnect; // allow_user_disconnect
    public boolean lockdownAllSettings; // via_lockdown_all_settings
    public boolean controllersLoadBalance; // via_controllers_load_balance
    public long bannerReappearTimeoutHours; // via_banner_message_reappear_timeout (hours)
    public String bannerMessage; // via_banner_message
    public int tos; // tos_dscp as TOS byte
    /**
     * Must be non-null on both sides when equals reaches its last line, which reads two of its
     * flags.
     */
    public FeatureFlags featureFlags; // OCSP
    public int maxSessionTimeoutMinutes; // login via_max_timeout (minutes)
    public int ccLogEnable; // via_cc_log_enable
    public int dstTrafficBlockSelectorCount; // num_dst_traffic_block_selectors
    public int rdnCount; // number of rdn
    public List<VpnAuthCredentials> rdns; // rdns

    /**
     * Not compared by equals, while dstTrafficBlockEnabled and dstTrafficBlockSelectorCount are,
     * so a change in the network list alone does not make configs unequal.
     */
    public String dstTrafficBlock; // dst_traffic_block as "address/prefix;..." (drop networks)

    public Date lastUpdated; // parse time

    public boolean isValid() {
        // Returns true for every config, whatever its fields hold.
        return true;
    }

    /**
     * Compares only some fields. ikev1Settings, ikev2Settings, ikev1IpsecParams,
     * ikev2IpsecParams, maxSessionTimeoutMinutes, rdns, rdnCount, dstTrafficBlock,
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

        // Each reference field uses the same pattern: two nulls match, one null never does,
        // otherwise the field's own equals decides.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (user != null ? !user.equals(that.user) : that.user != null)
            return false;
        if (role != null ? !role.equals(that.role) : that.role != null) return false;
        if (supportEmailAddress != null ? !supportEmailAddress.equals(that.supportEmailAddress) : that.supportEmailAddress != null)
            return false;
        if (dnsSuffixList != null ? !dnsSuffixList.equals(that.dnsSuffixList) : that.dnsSuffixList != null)
            return false;
        if (clientPrefixLength != that.clientPrefixLength) return false;
        if (suiteBEnabled != that.suiteBEnabled) return false;
        if (ikev2Enabled != that.ikev2Enabled) return false;
        if (ikev2Auth != that.ikev2Auth) return false;
        if (supplicantEnabled != that.supplicantEnabled) return false;
        if (autoLaunchSupplicant != that.autoLaunchSupplicant) return false;
        if (fipsMode != that.fipsMode) return false;
        if (vpnOptions != null ? !vpnOptions.equals(that.vpnOptions) : that.vpnOptions != null)
            return false;
        if (ikeSettings != null ? !ikeSettings.equals(that.ikeSettings) : that.ikeSettings != null)
            return false;
        if (ipsecParams != null ? !ipsecParams.equals(that.ipsecParams) : that.ipsecParams != null)
            return false;
        // Counts and lists are checked separately: equal lists with different count fields still
        // make the configs unequal.
        if (controllerCount != that.controllerCount) return false;
        if (controllers != null ? !controllers.equals(that.controllers) : that.controllers != null)
            return false;
        if (authProfileCount != that.authProfileCount) return false;
        if (authProfiles != null ? !authProfiles.equals(that.authProfiles) : that.authProfiles != null) return false;
        if (splitTunnelCount != that.splitTunnelCount) return false;
        if (splitTunnels != null ? !splitTunnels.equals(that.splitTunnels) : that.splitTunnels != null)
            return false;
        if (wlanProfileCount != that.wlanProfileCount) return false;
        if (wlanProfiles != null ? !wlanProfiles.equals(that.wlanProfiles) : that.wlanProfiles != null)
            return false;
        if (dstTrafficBlockEnabled != that.dstTrafficBlockEnabled) return false;
        if (mtu != that.mtu) return false;
        if (allowUserDisconnect != that.allowUserDisconnect) return false;
        if (lockdownAllSettings != that.lockdownAllSettings) return false;
        if (controllersLoadBalance != that.controllersLoadBalance) return false;
        if (bannerReappearTimeoutHours != that.bannerReappearTimeoutHours) return false;
        if (bannerMessage != null ? !bannerMessage.equals(that.bannerMessage) : that.bannerMessage != null)
            return false;
        if (tos != that.tos) return false;
        if (dstTrafficBlockSelectorCount != that.dstTrafficBlockSelectorCount) return false;
        if (ccLogEnable != that.ccLogEnable) return false;

        // With every other field equal, configs differing only in enableKeepAlive compare equal,
        // and ConfigUpdateTask then neither saves the new text nor reports an update.
        return featureFlags.enableSplitTunnel == that.featureFlags.enableSplitTunnel && featureFlags.enableTunnelAll == that.featureFlags.enableTunnelAll;
    }

    @Override
    public int hashCode() {
        // Always throws, so a ViaConfig cannot be used as a key in hash-based collections.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return name;
    }
}
