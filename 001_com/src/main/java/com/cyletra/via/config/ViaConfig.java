/*
 * Holds a parsed VIA configuration as public fields, as returned by ProfileParser.parse2.
 * ConfigUpdateTask compares these objects to decide whether a downloaded configuration counts as
 * new. equals covers most fields but skips hostName, serverAuthentication, version, securities,
 * lastModified, fallbackEapMethod, innerEapMethod, backupAuthentication and entityCount. Two
 * configurations that differ only in those fields are treated as the same, so such a download is
 * not saved.
 */
package com.cyletra.via.config;

import java.util.Date;
import java.util.List;

/**
 * Parsed VIA configuration values.
 */
public final class ViaConfig {
    /**
     * ConfigUpdateTask flags a schema upgrade when the in-memory value is 0 and the downloaded one
     * is 1.
     */
    public int schemaVersion;
    public String name;
    public String hostName;
    public String serial;
    public String model;
    public boolean autoUpdate;
    public int activeIndex;
    public boolean encrypted;
    public boolean hidden;
    public List<String> excludedNames;
    public boolean autoConnect;
    public int pollInterval;
    public boolean debug;
    public boolean verified;
    public List<NamedIntValue> entries;
    public int entryCount;
    /**
     * equals compares this only by its enabled and value fields, not by its own equals.
     */
    public FeatureFlags securityProfile;
    public ConnectionFlags identity;
    public IpsecParameters serverAuthentication;
    public IpsecParameters authentication;
    public int eapCount;
    public String ssid;
    public int version;
    public List<ServerCredentials> securities;
    public List<NetworkProfile> networks;
	public long expiresAt;
    public Date lastModified;
    public int level;
    public int mode;
    public IkeSettings eapMethod;
    public IkeSettings fallbackEapMethod;
    public IkeSettings innerEapMethod;
    public String portalUrl;
    public int priority;
    public boolean legacy;
    public IpsecParameters backupAuthentication;
    public int count;
    public List<LogMessage> eapSettings;
    public int authCount;
    public List<AuthProfile> authTypes;
    public int entityCount;
    public int flags;
    public boolean enabled;

    /**
     * Evaluates the equality between the current {@code ViaConfig} object with another real {@code
     * ViaConfig}.
     *
     * @param obj the other {@code ViaConfig} object where the equality is evaluated
     *
     * @return true in case the received parameter is an object with the same properties as this
     * one. Otherwise, it will return false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof ViaConfig)) {
            return false;
        }

        ViaConfig other = (ViaConfig) obj;

        // List fields use List.equals, so the same elements in another order are unequal, and each
        // networks element is checked with NetworkProfile.equals. Other object fields use their
        // own equals, and two nulls count as equal.
        return ((name == null ? other.name == null : name.equals(other.name))
                && (ssid == null ? other.ssid == null : ssid.equals(other.ssid))
                && (serial == null ? other.serial == null : serial.equals(other.serial))
                && (model == null ? other.model == null : model.equals(other.model))
                && (excludedNames == null
                    ? other.excludedNames == null : excludedNames.equals(other.excludedNames))
                && (activeIndex == other.activeIndex)
                && (encrypted == other.encrypted)
                && (hidden == other.hidden)
                && (level == other.level)
                && (legacy == other.legacy)
                && (debug == other.debug)
                && (schemaVersion == other.schemaVersion)
                && (identity == null ? other.identity == null : identity.equals(other.identity))
                && (eapMethod == null ? other.eapMethod == null : eapMethod.equals(other.eapMethod))
                && (authentication == null ? other.authentication == null
                    : authentication.equals(other.authentication))
                && (count == other.count)
                && (eapSettings == null ? other.eapSettings == null
                    : eapSettings.equals(other.eapSettings))
                && (eapCount == other.eapCount)
                && (authTypes == null ? other.authTypes == null : authTypes.equals(other.authTypes))
                && (authCount == other.authCount)
                && (entries == null ? other.entries == null : entries.equals(other.entries))
                && (entryCount == other.entryCount)
                && (networks == null ? other.networks == null : networks.equals(other.networks))
                && (enabled == other.enabled)
                && (pollInterval == other.pollInterval)
                && (autoConnect == other.autoConnect)
                && (autoUpdate == other.autoUpdate)
                && (verified == other.verified)
                && (expiresAt == other.expiresAt)
                && (portalUrl == null ? other.portalUrl == null : portalUrl.equals(other.portalUrl))
                && (priority == other.priority)
                && (mode == other.mode)
                && (flags == other.flags)
                && (securityProfile == null ? other.securityProfile == null
                    : (other.securityProfile != null
                        && securityProfile.enabled == other.securityProfile.enabled
                        && securityProfile.value == other.securityProfile.value)));
    }

    /**
     * Reports every instance as valid; no field is checked.
     */
    public boolean isValid() {
        return true;
    }

    @Override
    public int hashCode() {
        // Any call throws, so configurations cannot be keys in hash-based collections.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // Shows only the name, which is null when the configuration has none.
        return name;
    }
}
