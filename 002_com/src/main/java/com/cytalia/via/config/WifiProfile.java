/*
 * Holds a Wi-Fi profile as plain public fields: a name, SSID details with a hidden flag, a
 * password, an identity, and security settings split into wireless security and optional EAP
 * tunnel authentication. equals walks this nested structure field by field, comparing strings by
 * content and enums and flags by identity, while hashCode always throws
 * UnsupportedOperationException. The nested enums turn labels or numeric EAP codes into constants
 * by a linear search over values(), throwing IllegalArgumentException when nothing matches.
 */
package com.cytalia.via.config;

public class WifiProfile {
    public String name;
    public NetworkInfo2 networkInfo;
    public SecuritySettings securitySettings;
    public String password;
    public String identity;

    /**
     * Two profiles are equal when these all match: name, SSID name and hex, hidden flag, identity,
     * password, authentication and encryption type, and FIPS flag. When EAP settings exist on both
     * sides, the anonymous identity, method and phase2 must match too. networkInfo, its identity,
     * securitySettings and wirelessSecurity are read without null checks, so both sides must have
     * them set.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof WifiProfile)) {
            return false;
        }
        final WifiProfile other = (WifiProfile) obj;
        // Each string field follows the same pattern: null equals only null, otherwise content
        // equality; in this branch name is non-null, so String.valueOf returns the string itself.
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!String.valueOf(name).equals(other.name))
            return false;
        if (networkInfo.identity.ssidName == null) {
            if (other.networkInfo.identity.ssidName != null)
                return false;
        } else if (!String.valueOf(networkInfo.identity.ssidName).equals(other.networkInfo.identity.ssidName))
            return false;
        if (networkInfo.identity.ssidHex == null) {
            if (other.networkInfo.identity.ssidHex != null)
                return false;
        } else if (!String.valueOf(networkInfo.identity.ssidHex).equals(other.networkInfo.identity.ssidHex))
            return false;
        if (networkInfo.hidden != other.networkInfo.hidden)
            return false;
        if (this.identity == null) {
            if (other.identity != null)
                return false;
        } else if (!String.valueOf(identity).equals(other.identity))
            return false;
        if (password == null) {
            if (other.password != null)
                return false;
        } else if (!String.valueOf(password).equals(other.password))
            return false;

        final WirelessSecurity lhs = securitySettings.wirelessSecurity;
        final WirelessSecurity rhs = other.securitySettings.wirelessSecurity;

        if (lhs.authenticationType != rhs.authenticationType)
            return false;
        if (lhs.encryptionType != rhs.encryptionType)
            return false;

        if (lhs.fipsEnabled != rhs.fipsEnabled)
            return false;

        final TunnelAuth eapLhs = securitySettings.eapAuth;
        final TunnelAuth eapRhs = other.securitySettings.eapAuth;

        // EAP auth must be absent on both sides or present on both. When both are present,
        // eapSettings follows the same rule. Once both exist, eapConfig is read directly and only
        // its method and phase2 are compared.
        if (eapLhs == null) {
            if (eapRhs != null)
                return false;
        } else if (eapRhs == null) {
            return false;
        } else {
            if (eapLhs.anonymousIdentity == null) {
                if (eapRhs.anonymousIdentity != null)
                    return false;
            } else if (!eapLhs.anonymousIdentity.equals(eapRhs.anonymousIdentity))
                return false;

            if (eapLhs.eapSettings == null) {
                if (eapRhs.eapSettings != null)
                    return false;
            } else if (eapRhs.eapSettings == null) {
                return false;
            } else {
                final EapConfig eapConfigLhs = eapLhs.eapSettings.eapConfig;
                final EapConfig eapConfigRhs = eapRhs.eapSettings.eapConfig;
                if (eapConfigLhs.method != eapConfigRhs.method)
                    return false;
                if (eapConfigLhs.phase2 != eapConfigRhs.phase2)
                    return false;
            }
        }

        return true;
    }

    /**
     * Throwing here makes hash-based collections such as HashMap or HashSet fail when storing or
     * looking up a WifiProfile; equals-based searches such as List.contains still work.
     */
    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }

    /**
     * Each constant carries the display label that fromLabel matches against.
     */
    public enum AuthenticationType {
        NONE("None"),
        WEP("802.1x/WEP"),
        WPA("WPA"),
        WPA_PSK("WPA-PSK"),
        WPA2("WPA2"),
        WPA2_PSK("WPA2-PSK"),
        XSEC("xSec"),
        MIXED("Mixed"),
        INVALID("");

        public final String label;

        AuthenticationType(final String label) {
            this.label = label;
        }

        /**
         * Matching ignores case, so "wpa2-psk" returns WPA2_PSK. A null text matches nothing
         * because equalsIgnoreCase(null) is false, so the method throws IllegalArgumentException.
         */
        public static AuthenticationType fromLabel(final String text) {
            for (final AuthenticationType result : values()) {
                if (result.label.equalsIgnoreCase(text)) {
                    return result;
                }
            }
            throw new IllegalArgumentException("Unknown AuthenticationType value " + text);
        }
    }

    public enum EncryptionType {
        NONE("none"),
        AES("AES"),
        GCMP128("AES-GCM-128", "bSec-128", 0x00),
        GCMP256("AES-GCM-256", "bSec-256", 0x01),
        INVALID("");

        public final String label;
        public final String secondaryLabel;
        public final byte code;

        /**
         * Constants built with only a label get a null secondary label and code -1, stored as byte
         * -1.
         */
        EncryptionType(final String label) {
            this(label, null, -1);
        }

        EncryptionType(final String label, final String secondaryLabel, final int code) {
            this.label = label;
            this.secondaryLabel = secondaryLabel;
            this.code = (byte) code;
        }

        /**
         * Only the primary label is searched: "aes-gcm-256" returns GCMP256, but "bSec-256" throws
         * IllegalArgumentException.
         */
        public static EncryptionType fromLabel(final String text) {
            for (final EncryptionType result : values()) {
                if (result.label.equalsIgnoreCase(text)) {
                    return result;
                }
            }
            throw new IllegalArgumentException("Unknown EncryptionType value " + text);
        }
    }

    public enum EapMethod {
        PEAP(0x1A, 0x00),
        MSCHAP(0x19),
        TLS(0x0D, 0x01),
        INVALID(-1);

        public final byte eapTypeCode;
        public final byte innerTypeCode;

        /**
         * Constants given one code get innerTypeCode -1.
         */
        EapMethod(final int eapTypeCode) {
            this(eapTypeCode, -1);
        }

        EapMethod(final int eapTypeCode, final int innerTypeCode) {
            this.innerTypeCode = (byte) innerTypeCode;
            this.eapTypeCode = (byte) eapTypeCode;
        }

        /**
         * The byte code widens to int for the comparison, so fromCode(0x0D) returns TLS and
         * fromCode(-1) returns INVALID. Values above 127 never match, because byte codes lie in
         * -128..127.
         */
        public static EapMethod fromCode(final int value) {
            for (final EapMethod result : values()) {
                if (result.eapTypeCode == value) {
                    return result;
                }
            }
            throw new IllegalArgumentException("Unknown EapMethodType value " + value);
        }
    }

    /**
     * Holds the EAP method and phase2 value, the only two fields equals compares here.
     */
    public static final class EapConfig {
        public EapMethod method;
        public int phase2;
    }

    public static final class EapSettings {
        public EapConfig eapConfig;
    }

    public static final class NetworkInfo2 {
        public NetworkIdentity identity;
        public boolean hidden;
    }

    public static final class NetworkIdentity {
        public String ssidHex;
        public String ssidName;
    }

    public static final class SecuritySettings {
        public WirelessSecurity wirelessSecurity;
        public TunnelAuth eapAuth;
    }

    public static final class TunnelAuth {
        public EapSettings eapSettings;
        public String anonymousIdentity;
    }

    public static final class WirelessSecurity {
        public AuthenticationType authenticationType;
        public EncryptionType encryptionType;
        public boolean fipsEnabled;
    }
}
