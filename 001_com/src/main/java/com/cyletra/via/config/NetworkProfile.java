/*
 * Holds one network profile from the VIA configuration as nested public-field holders, with enums
 * that turn configuration labels and numeric codes into typed values. The lookups fromLabel and
 * fromCode throw IllegalArgumentException for unmatched input. They return INVALID only when the
 * input matches its own empty label or code -1. equals compares profiles field by field, and
 * ViaConfig relies on it when comparing its networks list.
 */
package com.cyletra.via.config;

/**
 * A single network profile of the VIA configuration.
 *
 * @see ViaConfig
 */
public class NetworkProfile {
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

        private AuthenticationType(String label) {
            this.label = label;
        }
        /**
         * Matches the label ignoring case, so "wpa2-psk" gives WPA2_PSK and "" gives INVALID; a
         * null label matches nothing and throws.
         */
        public static AuthenticationType fromLabel(String label) {
            for (AuthenticationType type : values()) {
                if (type.label.equalsIgnoreCase(label)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown AuthenticationType value " + label);
        }
    }

    /**
     * Only GCMP128 and GCMP256 carry an alternative name and a key flag (0 and 1); the other
     * constants store null and -1.
     */
    public enum EncryptionType {
        NONE("none"),
        AES("AES"),
        GCMP128("AES-GCM-128", "bSec-128", 0),
        GCMP256("AES-GCM-256", "bSec-256", 1),
        INVALID("");

        public final String displayName;
        public final String altName;
        public final byte keyFlag;

        private EncryptionType(String displayName) {
            this(displayName, null, -1);
        }
        private EncryptionType(String displayName, String altName, int keyFlag) {
            this.displayName = displayName;
            this.altName = altName;
            this.keyFlag = (byte) keyFlag;
        }
        /**
         * Matches only displayName, ignoring case. altName is not consulted, so "bSec-128" throws
         * while "aes-gcm-128" gives GCMP128.
         */
        public static EncryptionType fromLabel(String label) {
            for (EncryptionType type : values()) {
                if (type.displayName.equalsIgnoreCase(label)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown EncryptionType value " + label);
        }
    }

    /**
     * Each constant stores a numeric code and a phase as bytes; MSCHAP and INVALID get phase -1
     * from the one-argument constructor.
     */
    public enum EapMethodType {
        PEAP(26, 0),
        MSCHAP(25),
        TLS(13, 1),
        INVALID(-1);

        public final byte phase;
        public final byte code;

        private EapMethodType(int code) {
            this(code, -1);
        }
        private EapMethodType(int code, int phase) {
            this.phase = (byte) phase;
            this.code = (byte) code;
        }
        /**
         * Linear search on code: fromCode(26) gives PEAP, fromCode(-1) gives INVALID, and any code
         * without a constant throws.
         */
        public static EapMethodType fromCode(int code) {
            for (EapMethodType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown EapMethodType value " + code);
        }
    }

    public static final class EapSetting {
        public EapMethodType eapMethod;
        /**
         * A separate int phase, independent of the byte phase held by the EapMethodType constant.
         */
        public int phase;
    }

    public static final class Phase2Setting {
        public EapSetting eap;
    }

    public static final class Security {
        public AuthenticationType authType;
        public EncryptionType encryption;
        public boolean preshared;
    }

    public static final class Authentication {
        public String password;
        public Phase2Setting phase2;
    }

    public static final class SecurityProfile {
        public Security security;
        public Authentication credentials;
    }

    public static final class Credentials {
        public String username;
        public String realmName;
    }

    public static final class Identity {
        public Credentials credentials;
        public boolean anonymous;
    }

    public String name;
    public Identity identity;
    public String realm;
    public String anonymousIdentity;
    public SecurityProfile security;

    /**
     * Evaluates the equality between the current {@code NetworkProfile} object with another real
     * {@code NetworkProfile}.
     *
     * @param obj the other {@code NetworkProfile} object where the equality is evaluated
     *
     * @return true in case the received parameter is an object with the same properties as this
     * one. Otherwise, it will return false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof NetworkProfile)) {
            return false;
        }

        NetworkProfile other = (NetworkProfile) obj;

        // Strings are compared null-safely, with two nulls counting as equal. Identity, its
        // credentials, the security credentials and phase2 are equal when both are null and
        // unequal when only one is. Otherwise they are compared by inner fields: anonymous,
        // realmName and username; password; and phase2's EAP method and phase. security and its
        // inner Security are dereferenced on both sides without a null check, so both profiles
        // must have them set.
        return ((name == null ? other.name == null : name.equals(other.name))
                && (identity == null || other.identity == null ? identity == other.identity
                    : (identity.anonymous == other.identity.anonymous)
                && (identity.credentials == null || other.identity.credentials == null
                    ? identity.credentials == other.identity.credentials
                    : (identity.credentials.realmName == null
                    ? other.identity.credentials.realmName
                      == null : identity.credentials.realmName
                             .equals(other.identity.credentials.realmName))
                && (identity.credentials.username == null
                    ? other.identity.credentials.username
                      == null : identity.credentials
                             .username.equals(other.identity.credentials.username))))
                && (realm == null ? other.realm == null : realm.equals(other.realm))
                && (anonymousIdentity == null
                    ? other.anonymousIdentity == null
                    : anonymousIdentity.equals(other.anonymousIdentity))
                && (security.security.authType == other.security.security.authType)
                && (security.security.encryption == other.security.security.encryption)
                && (security.security.preshared == other.security.security.preshared)
                && (security.credentials == null ? other.security.credentials
                    == null : (security.credentials
                             .password == null ? other.security.credentials.password == null
                        : security.credentials.password.equals(other.security.credentials.password))
                && (security.credentials.phase2 == null ? other.security.credentials.phase2
                    == null : (security.credentials.phase2.eap.eapMethod
                               == other.security.credentials.phase2.eap.eapMethod)
                        && (security.credentials.phase2.eap.phase
                            == other.security.credentials.phase2.eap.phase)
                )));
    }

    @Override
    public int hashCode() {
        // Any call throws, so profiles cannot be used in hash-based sets or as map keys.
        throw new UnsupportedOperationException();
    }
}
