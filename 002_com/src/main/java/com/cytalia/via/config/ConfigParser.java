/*
 * Turns one XML VPN profile document into a ViaConfig, or rejects it with InvalidConfigException
 * when it is malformed or inconsistent. parse builds a DOM tree, walks the direct children of the
 * single via_profile element and hands each known section to a parseX helper that writes into the
 * shared ViaConfig; the WLAN profile subtree is handled instead by small XmlSectionParser
 * subclasses that each fill and return one object. The order of sections matters, because some
 * helpers read what earlier ones stored. After the walk, validate compares the lists with the
 * num_* counts, picks the active IKE and IPSEC sections and enforces cross-field rules. Unknown
 * tags are logged and skipped rather than rejected.
 */
package com.cytalia.via.config;

import android.text.TextUtils;

import com.cytalia.via.Log;
import com.cytalia.via.ViaHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Configuration parsing helper class.
 */
public final class ConfigParser {
    /**
     * Tag passed with each log call in this class.
     */
    private static final String VIA_TAG = "VpnClient";

    /**
     * Returns true when there is no IKEv1 section (ikev1Settings) at all, so only an explicitly
     * configured hash outside the two SHA-2 values fails the SuiteB check.
     */
    private static boolean isSuiteBCompatible(ViaConfig profile) {
        // A null profile also counts as compatible, though validate only calls this with a config
        // it has already dereferenced.
        if (profile != null) {
            IkeSettings eapMethod = profile.ikev1Settings;
            if (eapMethod != null) {
                String remoteId = eapMethod.hashAlgorithm;
                // Only these two exact, case-sensitive strings pass. For example, a hash of
                // "sha2_256" or "SHA1" makes the SuiteB check in validate throw.
                return "SHA2_256".equals(remoteId) || "SHA2_384".equals(remoteId);
            }
        }
        return true;
    }

    /**
     * Checks cross-field consistency after parsing and fills in the active IKE and IPSEC sections
     * from the version-specific slots. It mutates config, so it is not idempotent for the IKEv2
     * auth type, which it overwrites from config.ikev2Auth.
     */
    private static void validate(ViaConfig config) throws InvalidConfigException {
        // The controllers list is created only when a controllers section was parsed, so a profile
        // without one fails here.
        if (config.controllers == null) {
            throw new InvalidConfigException("No controller configured");
        }
        // num_controllers must equal the number of controller elements found. For example,
        // num_controllers 2 with three controller entries is rejected.
        if (config.controllers.size() != config.controllerCount) {
            throw new InvalidConfigException("Invalid number of controllers");
        }

        // vpnOptions is created only by parseLogin, so this makes the login section mandatory.
        if (config.vpnOptions == null) {
            throw new InvalidConfigException(
                    "Login section does not present"
            );
        }

        // ikeSettings is already set only when parseIke met a version other than 1 or 2. Otherwise
        // the ikev2Enabled flag chooses between the two version slots, and the chosen slot is
        // still null if no ike section with that version was parsed.
        if (config.ikeSettings == null) {
            if (config.ikev2Enabled) {
                config.ikeSettings = config.ikev2Settings;
            } else {
                config.ikeSettings = config.ikev1Settings;
            }
        }

        IkeSettings eapMethod = config.ikeSettings;
        if (eapMethod == null) {
            throw new InvalidConfigException("IKE section does not present");
        }
        // This runs before the IKEv2 branch replaces authType, so an IKEv2 section still needs a
        // parsable, non-empty authentication tag even though its value is then overwritten.
        if (eapMethod.authType == null) {
            throw new InvalidConfigException("Invalid IKE authentication type");
        }
        // Any version other than 1 or 2 reaches the default branch and fails.
        switch (eapMethod.ikeVersion) {
            case 1: {
                // SuiteB is only checked against IKEv1 here, using the IKEv1 section
                // (ikev1Settings) rather than the chosen one.
                if (config.suiteBEnabled) {
                    // Logged only when SuiteB is on. The version printed here is 1, since this is
                    // the IKEv1 branch.
                    Log.d(VIA_TAG, prefixMessage(" suiteB is enabled with ikeVersion " + config.ikeSettings.ikeVersion));
                    if (!isSuiteBCompatible(config)) {
                        throw new InvalidConfigException("Incompatibility IKE authentication type with SuiteB enabled");
                    }
                }
                // For pre-shared keys, either the psk_encrypted or the ak_psk_encrypted text must
                // be non-empty. TextUtils.isEmpty treats a null field and an empty tag alike.
                if (eapMethod.authType == IkeAuthenticationType.PRE_SHARED) {
                    if (TextUtils.isEmpty(eapMethod.pskEncrypted)) {
                        if (TextUtils.isEmpty(config.ikeSettings.akPskEncrypted)) {
                            throw new InvalidConfigException("PSK is empty");
                        }
                    }
                }
            }
            break;

            case 2: {
                // The IKEv2 auth type comes from the profile-level via_ikev2_auth number, not from
                // the ike section, and is written back into the shared IkeSettings object that
                // ikeSettings and ikev2Settings point to.
                eapMethod.authType = IkeAuthenticationType.fromValue(config.ikev2Auth);
                // With IKEv2 and SuiteB, only EAP_MSCHAPv2 is ruled out here; other mapped types
                // pass this check.
                if (config.ikeSettings.authType == IkeAuthenticationType.EAP_MSCHAPv2 && config.suiteBEnabled) {
                    throw new InvalidConfigException("Incompatibility IKE authentication type with SuiteB enabled");
                }
            }
            break;

            default: {
                throw new InvalidConfigException(
                        String.format("Unsupported IKE version = %d",
                                config.ikeSettings.ikeVersion
                        )
                );
            }
        }

        // Both versions end here. The IKE version must equal the number the auth type returns from
        // getPriority, so a type whose getPriority is 2 is rejected for an IKEv1 section even
        // though it parsed.
        if (eapMethod.ikeVersion != eapMethod.authType.getPriority()) {
            throw new InvalidConfigException(
                    "Wrong authentication type for given IKE version"
            );
        }

        // Same selection as for IKE: an ipsecParams stored directly by parseIpsec wins, otherwise
        // the ikev2Enabled flag picks the slot filled for that version.
        if (config.ipsecParams == null) {
            if (config.ikev2Enabled) {
                config.ipsecParams = config.ikev2IpsecParams;
            } else {
                config.ipsecParams = config.ikev1IpsecParams;
            }
        }
        IpsecParameters ipsec = config.ipsecParams;
        if (ipsec == null) {
            throw new InvalidConfigException("IPSEC section does not present");
        }
        // transformSets is null when the ipsec section had no transform_sets tag. Otherwise
        // num_transforms must match the number of transform_set elements found.
        if (ipsec.transformSets == null) {
            throw new InvalidConfigException("No IPSEC transfrom set configured");
        }
        if (ipsec.transformSets.size() != config.ipsecParams.numberTransforms) {
            throw new InvalidConfigException(
                    "Invalid number of IPSEC transfrom sets"
            );
        }

        // authProfiles stays null only when no auth_profiles tag appeared. With the tag but no
        // auth_profile children, it holds one default entry, so num_auth_profiles must then be 1.
        if (config.authProfiles == null) {
            throw new InvalidConfigException("No auth profile configured");
        }
        if (config.authProfiles.size() != config.authProfileCount) {
            throw new InvalidConfigException("Invalid number of auth profiles");
        }

        // A zero split tunnel count skips both checks, whatever the list holds. Because
        // parseSplitTunnels drops entries whose address is not IPv4, such an entry leaves the list
        // shorter than the count, and the profile fails here.
        if (config.splitTunnelCount != 0) {
            if (config.splitTunnels == null) {
                throw new InvalidConfigException("No split tunnel configured");
            }
            if (config.splitTunnels.size() != config.splitTunnelCount) {
                throw new InvalidConfigException(
                        "Invalid number of split tunnels"
                );
            }
        }

        // WLAN checks run only for a non-zero num_wlan_profiles. The list must then match that
        // count in size, and profiles are checked in order, so the first bad one stops validation.
        if (config.wlanProfileCount != 0) {
            if (config.wlanProfiles == null) {
                throw new InvalidConfigException("No WLAN profile configured");
            }
            if (config.wlanProfiles.size() != config.wlanProfileCount) {
                throw new InvalidConfigException(
                        "Invalid number of WLAN profiles"
                );
            }
            for (int n = 0; n < config.wlanProfileCount; ++n) {
                WifiProfile profile = config.wlanProfiles.get(n);
                // n is zero-based, so the first profile is reported as #0.
                if (profile.name == null) {
                    throw new InvalidConfigException(
                            String.format(
                                    "WLAN profile #%d doesn't have name", n
                            )
                    );
                }
                // An SSID needs a name or a hex form; either one alone is enough.
                if (profile.networkInfo == null ||
                        profile.networkInfo.identity == null ||
                        (
                                profile.networkInfo.identity.ssidName == null &&
                                profile.networkInfo.identity.ssidHex == null
                        )
                ) {
                    throw new InvalidConfigException(
                            String.format(
                                    "WLAN profile '%s' doesn't have specified SSID section",
                                    profile.name
                            )
                    );
                }
                if (profile.securitySettings == null) {
                    throw new InvalidConfigException(
                            String.format(
                                    "WLAN profile '%s' doesn't have security section",
                                    profile.name
                            )
                    );
                }
                WifiProfile.WirelessSecurity security = profile.securitySettings.wirelessSecurity;
                // Labels that AuthEncryptionParser could not map were stored as INVALID, which is
                // non-null and passes. Only a missing authEncryption section, or a missing
                // authentication or encryption tag inside it, fails here.
                if (security == null ||
                        security.authenticationType == null ||
                        security.encryptionType == null
                ) {
                    throw new InvalidConfigException(
                            String.format(
                                    "WLAN profile '%s' doesn't have correct authEncryption section",
                                    profile.name
                            )
                    );
                }
                // A true useOneX, stored as fipsEnabled, requires a OneX section.
                if (security.fipsEnabled && profile.securitySettings.eapAuth == null) {
                    throw new InvalidConfigException(
                            String.format(
                                    "WLAN profile '%s' doesn't have oneX section",
                                    profile.name
                            )

                    );
                }

                // The EAP checks apply only when OneX produced eapSettings, which happens only
                // when its EAPConfig held an EapHostConfig child. A OneX section without one
                // passes.
                if (profile.securitySettings.eapAuth != null &&
                        profile.securitySettings.eapAuth.eapSettings != null
                ) {
                    WifiProfile.EapConfig eap =
                            profile.securitySettings.eapAuth.eapSettings.eapConfig;
                    if (eap == null) {
                        throw new InvalidConfigException(
                                String.format(
                                        "WLAN profile '%s' has invalid oneX.eapHost section - eapMethod missed",
                                        profile.name
                                )
                        );
                    }
                    // EapCommonParser assigns method only from eapCommon:Type, and an unknown or
                    // non-numeric code there becomes INVALID rather than null.
                    if (eap.method == null) {
                        throw new InvalidConfigException(
                                String.format(
                                        "WLAN profile '%s' has invalid oneX.eapHost section - eapMethod.type missed",
                                        profile.name
                                )
                        );
                    }
                }
            }
        }
    }

    /**
     * Accepts numbers or words. Any integer other than 0 is true (for example "1" or "2"), and "0"
     * is false. Non-numeric text falls back to Boolean.parseBoolean, so only "true" in any letter
     * case is true and "yes" is false. Empty text throws.
     */
    private static boolean parseBoolean(Node node) throws InvalidConfigException {
        String value = getRequiredText(node);
        try {
            return Integer.parseInt(value) != 0;
        } catch (NumberFormatException e) {
            return Boolean.parseBoolean(value);
        }
    }

    private static <T extends Enum<T>> T parseEnum(Class<T> enumType,
                                                   Node node
    ) {
        // Matching is exact and case-sensitive against the constant names. An unknown name throws
        // IllegalArgumentException, which parse wraps. An empty tag yields null, which validate's
        // authType check later rejects.
        String value = getNodeText(node);
        return (value == null || value.length() <= 0)
                ? null
                : Enum.valueOf(enumType, value)
                ;
    }

    /**
     * Throws NumberFormatException for non-numeric text, which parse wraps in
     * InvalidConfigException.
     */
    private static int parseInt(Node node) throws InvalidConfigException {
        // The text is not trimmed, so a value such as " 5" with a leading space is rejected.
        return Integer.parseInt(getRequiredText(node));
    }

    /**
     * The optional-text variant: unlike getRequiredText, an empty tag returns "" without throwing.
     */
    private static String getText(Node node) {
        return getNodeText(node);
    }

    private static String getNodeText(Node node) {
        // Only the first child node is read. Text is therefore not trimmed, and anything after a
        // nested comment or element is ignored; for example, <name>a<!--x-->b</name> yields "a". A
        // first child that is an element gives null, since DOM element nodes have no value.
        Node child = node.getFirstChild();
        return child != null ? child.getNodeValue() : "";
    }

    private static String getRequiredText(Node node)
            throws InvalidConfigException {
        String value = getNodeText(node);
        // Both null and empty text fail here, but whitespace-only text such as " " passes
        // unchanged.
        if (value == null || value.length() == 0) {
            throw new InvalidConfigException(
                    String.format(
                            "'%s' tag has no value", node.getNodeName()
                    )
            );
        }

        return value;
    }

    private static String prefixMessage(String description) {
        // Every log message from this class goes through this prefix.
        return "[VIA config parser] " + description;
    }

    private static void parseAuthProfiles(ViaConfig profile, Element config) throws InvalidConfigException {
        // getElementsByTagName matches auth_profile elements at any depth below auth_profiles, in
        // document order.
        NodeList nodes = config.getElementsByTagName("auth_profile");
        int count = nodes.getLength();
        // With no auth_profile elements, one fallback profile named "default" with an empty label
        // is created, which validate counts as one profile.
        if (count == 0) {
            profile.authProfiles = new ArrayList<>(1);

            IkeSetting authProfile = new IkeSetting();
            authProfile.name = "default";
            authProfile.label = "";
            profile.authProfiles.add(authProfile);
        } else {
            profile.authProfiles = new ArrayList<>(count);
            for (int i = 0; i < count; ++i) {
                NodeList children = nodes.item(i).getChildNodes();
                int childCount = children.getLength();
                // Each auth_profile gets a fresh IkeSetting. Fields for absent tags keep their
                // defaults, and a repeated tag overwrites the earlier value.
                IkeSetting authProfile = new IkeSetting();
                for (int j = 0; j < childCount; ++j) {
                    Node current = children.item(j);
                    if (current instanceof Element) {
                        String name = current.getNodeName();
                        if ("name".equalsIgnoreCase(name)) {
                            authProfile.name = getRequiredText(current);
                        } else if ("description".equalsIgnoreCase(name)) {
                            authProfile.label = getText(current);
                        } else if ("auth_type".equalsIgnoreCase(name)) {
                            authProfile.authType = parseInt(current);

                            // Auth type 3 writes to vpnOptions, which exists only if the login
                            // section was parsed earlier.
                            if (authProfile.authType == 3) {
                                profile.vpnOptions.savePasswords = false;
                            }
                        } else {
                            Log.w(VIA_TAG,
                                    prefixMessage(
                                            String.format(
                                                    "Unknown auth profile tag '%s'",
                                                    name
                                            )
                                    )
                            );
                        }
                    }
                }
                // The profile is added even when it had no name tag.
                profile.authProfiles.add(authProfile);
            }
        }
    }

    private static void parseControllers(ViaConfig profile, Element config) throws InvalidConfigException {
        NodeList nodes = config.getElementsByTagName("controller");
        int count = nodes.getLength();
        // The list is created even when no controller element exists, which lets validate compare
        // its size with num_controllers.
        profile.controllers = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            NodeList children = nodes.item(i).getChildNodes();
            int childCount = children.getLength();
            ControllerEntry entry = new ControllerEntry();
            for (int j = 0; j < childCount; ++j) {
                Node current = children.item(j);
                if (current instanceof Element) {
                    String name = current.getNodeName();
                    if ("address".equalsIgnoreCase(name)) {
                        entry.hostname = getRequiredText(current);
                    } else if ("internal_ip".equalsIgnoreCase(name)) {
                        entry.internalIp = getRequiredText(current);
                    } else if ("description".equalsIgnoreCase(name)) {
                        entry.description = getRequiredText(current);
                    } else {
                        Log.w(VIA_TAG,
                                prefixMessage(
                                        String.format(
                                                "Unknown controller tag '%s'",
                                                name
                                        )
                                )
                        );
                    }
                }
            }

            // Every controller must carry an internal_ip that ViaHelper accepts as IPv4. The first
            // one that fails is logged and aborts the whole parse with an InvalidConfigException
            // that has no message, before that entry is added.
            if (!ViaHelper.isIpv4Address(entry.internalIp)) {
                Log.w(VIA_TAG,
                        prefixMessage(
                                String.format(
                                        "Internal Ip should be in v4 format controller '%s'", entry.internalIp
                                )
                        )
                );
                throw new InvalidConfigException();
            }

            profile.controllers.add(entry);
        }
    }

    private static void parseDstTraffic(ViaConfig profile, Element config) throws InvalidConfigException {
        NodeList nodes = config.getElementsByTagName("dst_traffic");
        int count = nodes.getLength();
        String networks = "";
        for (int i = 0; i < count; ++i) {
            NodeList children = nodes.item(i).getChildNodes();
            int childCount = children.getLength();
            for (int j = 0; j < childCount; ++j) {
                Node current = children.item(j);
                if (current instanceof Element) {
                    String name = current.getNodeName();
                    if ("block_address".equalsIgnoreCase(name)) {
                        String tmp = getRequiredText(current);
                        // Values that are not IPv4 are skipped without logging, while an empty tag
                        // still throws through getRequiredText.
                        if (ViaHelper.isIpv4Address(tmp)) {
                            networks += tmp;
                            networks += '/';
                        }
                    } else if ("block_mask".equalsIgnoreCase(name)) {
                        String tmp = getRequiredText(current);
                        if (ViaHelper.isIpv4Address(tmp)) {
                            networks += ViaHelper.netmaskToPrefixLength(tmp);
                            networks += ';';
                        }
                    } else {
                        Log.w(VIA_TAG,
                                prefixMessage(
                                        String.format(
                                                "Unknown drop networks tag '%s'",
                                                name
                                        )
                                )
                        );
                    }
                }
            }
        }

        // The last character, normally the trailing ';', is dropped. With no valid entries,
        // dstTrafficBlock is left as it was.
        if (networks.length() > 0) {
            profile.dstTrafficBlock = networks.substring(0, networks.length() - 1);
        }
    }

    private static void parseIke(ViaConfig profile, Element config) throws InvalidConfigException {
        NodeList children = config.getChildNodes();
        int count = children.getLength();
        IkeSettings eapMethod = new IkeSettings();
        // ishex_psk only turns enabled on for the text TRUE in any case, so it starts false.
        eapMethod.pskIsHex = false;
        // Only the ike section's direct children are read, and a repeated tag overwrites the
        // earlier value.
        for (int i = 0; i < count; ++i) {
            Node current = children.item(i);
            if (current instanceof Element) {
                String name = current.getNodeName();
                if ("ike_version".equalsIgnoreCase(name)) {
                    eapMethod.ikeVersion = parseInt(current);
                } else if ("authentication".equalsIgnoreCase(name)) {
                    // An empty authentication tag leaves authType null, which validate rejects.
                    eapMethod.authType = parseEnum(IkeAuthenticationType.class,
                            current
                    );
                } else if ("priority".equalsIgnoreCase(name)) {
                    eapMethod.priority = parseInt(current);
                } else if ("encryption".equalsIgnoreCase(name)) {
                    eapMethod.encryption = getRequiredText(current);
                } else if ("hash".equalsIgnoreCase(name)) {
                    eapMethod.hashAlgorithm = getRequiredText(current);
                } else if ("group".equalsIgnoreCase(name)) {
                    eapMethod.dhGroup = getRequiredText(current);
                } else if ("lifetime_units".equalsIgnoreCase(name)) {
                    eapMethod.lifetimeUnits = getRequiredText(current);
                } else if ("lifetime".equalsIgnoreCase(name)) {
                    eapMethod.lifetime = parseInt(current);
                } else if ("keylen".equalsIgnoreCase(name)) {
                    eapMethod.keyLength = parseInt(current);
                } else if ("psk_encrypted".equalsIgnoreCase(name)) {
                    eapMethod.pskEncrypted = getText(current);
                } else if ("ak_psk_encrypted".equalsIgnoreCase(name)) {
                    eapMethod.akPskEncrypted = getText(current);
                    // The presence of ak_psk_encrypted sets akMode, even when its text is empty.
                    eapMethod.akMode = true;
                } else if ("ishex_psk".equalsIgnoreCase(name)) {
                    if (getText(current).equalsIgnoreCase("TRUE")) {
                        eapMethod.pskIsHex = true;
                    }
                } else {
                    Log.w(VIA_TAG,
                            prefixMessage(
                                    String.format("Unknown IKE tag '%s'", name)
                            )
                    );
                }
            }
        }

        // The version picks the slot. Versions 1 and 2 go to their own slots, replacing any
        // earlier section with the same version. Any other value goes straight into ikeSettings,
        // where validate's version switch rejects it.
        if (eapMethod.ikeVersion == 1) {
            profile.ikev1Settings = eapMethod;
        } else if (eapMethod.ikeVersion == 2) {
            profile.ikev2Settings = eapMethod;
        } else {
            profile.ikeSettings = eapMethod;
        }
    }

    private static void parseIpsec(ViaConfig profile, Element config) throws InvalidConfigException {
        NodeList children = config.getChildNodes();
        int count = children.getLength();

        // Each ipsec section gets a fresh IpsecParameters. num_transforms and the transform_sets
        // list are stored independently and are compared only in validate.
        IpsecParameters ipsec = new IpsecParameters();
        for (int i = 0; i < count; ++i) {
            Node current = children.item(i);
            if (current instanceof Element) {
                String name = current.getNodeName();
                if ("mapname".equalsIgnoreCase(name)) {
                    ipsec.mapName = getRequiredText(current);
                } else if ("map_number".equalsIgnoreCase(name)) {
                    ipsec.mapNumber = parseInt(current);
                } else if ("group_type".equalsIgnoreCase(name)) {
                    ipsec.groupType = parseInt(current);
                } else if ("lifetime_units".equalsIgnoreCase(name)) {
                    ipsec.lifeTimeUnits = getRequiredText(current);
                } else if ("lifetime".equalsIgnoreCase(name)) {
                    ipsec.lifeTime = parseInt(current);
                } else if ("num_transforms".equalsIgnoreCase(name)) {
                    ipsec.numberTransforms = parseInt(current);
                } else if ("transform_sets".equalsIgnoreCase(name)) {
                    // The cast holds because only Element nodes reach this dispatch.
                    parseTransformSets(ipsec, (Element) current);
                } else {
                    Log.w(VIA_TAG,
                            prefixMessage(
                                    String.format(
                                            "Unknown IPSEC tag '%s'", name
                                    )
                            )
                    );
                }
            }
        }

        // The slot is chosen by what is already stored, not by anything in this section. For
        // example, with ike v1 and ike v2 both parsed first, the first ipsec goes to the IKEv1
        // slot and the second to the IKEv2 slot, while a third lands in ipsecParams, which
        // validate then prefers over both.
        if (profile.ikev1Settings != null && profile.ikev1IpsecParams == null) {
            profile.ikev1IpsecParams = ipsec;
        } else if (profile.ikev2Settings != null && profile.ikev2IpsecParams == null) {
            profile.ikev2IpsecParams = ipsec;
        } else {
            profile.ipsecParams = ipsec;
        }
    }

    private static void parseLogin(ViaConfig profile, Element config) throws InvalidConfigException {
        NodeList children = config.getChildNodes();
        int count = children.getLength();
        // A new VpnOptions replaces any earlier one, so a second login section discards the values
        // of the first, including a savePasswords already cleared by an auth_profile.
        profile.vpnOptions = new VpnOptions();
        for (int i = 0; i < count; ++i) {
            Node current = children.item(i);
            if (current instanceof Element) {
                String name = current.getNodeName();
                if ("via_max_reconnect_attempts".equalsIgnoreCase(name)) {
                    profile.vpnOptions.maxReconnectAttempts = parseInt(current);
                } else if ("via_auto_login".equalsIgnoreCase(name)) {
                    profile.vpnOptions.autoLogin = parseBoolean(current);
                } else if ("via_split_tunneling".equalsIgnoreCase(name)) {
                    profile.vpnOptions.splitTunneling = parseBoolean(current);
                } else if ("via_save_passwords".equalsIgnoreCase(name)) {
                    profile.vpnOptions.savePasswords = parseBoolean(current);
                } else if ("via_max_timeout".equalsIgnoreCase(name)) {
                    // The timeout is stored on the profile itself, not in vpnOptions.
                    profile.maxSessionTimeoutMinutes = parseInt(current);
                } else if ("via_client_logging".equalsIgnoreCase(name)) {
                    profile.vpnOptions.clientLogging = parseBoolean(current);
                    // The negated flag is handed to Log immediately, before validation runs, so it
                    // applies even when the profile is later rejected.
                    Log.setIsLoggingDisabled(!profile.vpnOptions.clientLogging);
                } else {
                    Log.w(VIA_TAG,
                            prefixMessage(
                                    String.format(
                                            "Unknown login tag '%s'", name
                                    )
                            )
                    );
                }
            }
        }
    }

    private static void parseRdns(ViaConfig profile, Element config) throws InvalidConfigException {
        NodeList nodes = config.getElementsByTagName("rdn");
        int count = nodes.getLength();
        // rdnCount is taken from the number of rdn elements rather than from a separate tag, and
        // every iteration adds one entry, so it always equals the list size.
        profile.rdnCount = count;
        profile.rdns = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            NodeList children = nodes.item(i).getChildNodes();
            int childCount = children.getLength();
            VpnAuthCredentials security = new VpnAuthCredentials();
            for (int j = 0; j < childCount; ++j) {
                Node current = children.item(j);
                if (current instanceof Element) {
                    String name = current.getNodeName();
                    if ("rdn_cn".equalsIgnoreCase(name)) {
                        security.commonName = getRequiredText(current);
                    } else if ("rdn_o".equalsIgnoreCase(name)) {
                        security.organization = getRequiredText(current);
                    } else if ("rdn_ou".equalsIgnoreCase(name)) {
                        security.organizationalUnit = getRequiredText(current);
                    } else if ("rdn_c".equalsIgnoreCase(name)) {
                        security.country = getRequiredText(current);
                    } else {
                        Log.w(VIA_TAG,
                                prefixMessage(
                                        String.format(
                                                "Unknown RdnNode tag '%s'", name
                                        )
                                )
                        );
                    }
                }
            }
            profile.rdns.add(security);
        }

        // Logged at warning level, although it reports a successful parse.
        Log.w(VIA_TAG,
                prefixMessage(
                        String.format(
                                "Parsed DN configuration. total %d RDN Pair",
                                count
                        )
                )
        );
    }

    private static void parseSplitTunnels(ViaConfig profile, Element config) throws InvalidConfigException {
        NodeList nodes = config.getElementsByTagName("split_tunnel");
        int count = nodes.getLength();
        profile.splitTunnels = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            NodeList children = nodes.item(i).getChildNodes();
            int childCount = children.getLength();
            SplitTunnelRoute entry = new SplitTunnelRoute();
            for (int j = 0; j < childCount; ++j) {
                Node current = children.item(j);
                if (current instanceof Element) {
                    String name = current.getNodeName();
                    if ("address".equalsIgnoreCase(name)) {
                        entry.address = getRequiredText(current);
                    } else if ("netmask".equalsIgnoreCase(name)) {
                        // The netmask is converted to a prefix length through ViaHelper as soon as
                        // it is read.
                        entry.prefixLength = ViaHelper.netmaskToPrefixLength(getRequiredText(current));
                    } else {
                        Log.w(VIA_TAG,
                                prefixMessage(
                                        String.format(
                                                "Unknown split tunnel tag '%s'",
                                                name
                                        )
                                )
                        );
                    }
                }
            }
            // Entries whose address ViaHelper does not accept as IPv4 are dropped without logging,
            // which can leave the list shorter than num_split_tunnels.
            if (ViaHelper.isIpv4Address(entry.address)) {
                profile.splitTunnels.add(entry);
            }
        }
    }

    private static void parseTransformSets(IpsecParameters ipsec, Element config) throws InvalidConfigException {
        // transform_set elements are found at any depth below transform_sets, and their number is
        // what validate compares with num_transforms.
        NodeList nodes = config.getElementsByTagName("transform_set");
        int count = nodes.getLength();
        ipsec.transformSets = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            NodeList children = nodes.item(i).getChildNodes();
            int childCount = children.getLength();
            IpsecTransformSet set = new IpsecTransformSet();
            for (int j = 0; j < childCount; ++j) {
                Node current = children.item(j);
                if (current instanceof Element) {
                    String name = current.getNodeName();
                    if ("name".equalsIgnoreCase(name)) {
                        set.name = getRequiredText(current);
                    } else if ("encryption".equalsIgnoreCase(name)) {
                        set.encryption = getRequiredText(current);
                    } else if ("hash".equalsIgnoreCase(name)) {
                        set.hash = getRequiredText(current);
                    } else {
                        Log.w(VIA_TAG,
                                prefixMessage(
                                        String.format(
                                                "Unknown IPSEC transform set tag '%s'",
                                                name
                                        )
                                )
                        );
                    }
                }
            }
            // The set is added even when it had no name tag.
            ipsec.transformSets.add(set);
        }
    }

    private static void parseWlanProfiles(ViaConfig profile, Element config) throws InvalidConfigException {
        // getElementsByTagName compares names exactly, so "WLANProfile" is case-sensitive here,
        // unlike the equalsIgnoreCase dispatch used elsewhere.
        NodeList nodes = config.getElementsByTagName("WLANProfile");
        int count = nodes.getLength();
        profile.wlanProfiles = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            Node current = nodes.item(i);
            // Each profile gets its own WlanProfileParser, because a parser holds the single
            // WifiProfile it fills and returns.
            profile.wlanProfiles.add(new WlanProfileParser().parse(current));
        }
    }

    /**
     * Parses profile configuration.
     *
     * @param xmlContent the configuration source
     * @return the parsed and validated configuration
     * @throws InvalidConfigException if the configuration is malformed or invalid
     */
    @SneakyThrows
    public static ViaConfig parse(InputStream xmlContent
    ) {
        // Each call builds a fresh ViaConfig; tos and mtu start at 0 so a missing tos_dscp
        // or via_mtu tag leaves them at 0 rather than unset.
        ViaConfig config = new ViaConfig();
        // featureFlags is created up front because the OCSP-related profile tags write into it
        // directly.
        config.featureFlags = new FeatureFlags();
        config.tos = 0;
        config.mtu = 0;

        // With @SneakyThrows, the exceptions thrown from this block leave parse even though the
        // method declares no throws clause.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // These two SAX features stop the parser from loading external general and
                // parameter entities. A factory that rejects them throws
                // ParserConfigurationException, which is ignored so that parsing still goes ahead.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the platform parser does not support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Any I/O or SAX failure here is wrapped into InvalidConfigException by the outer
            // catch.
            Document document = builder.parse(xmlContent);
            // via_profile is searched for anywhere in the document, not only at the root, and
            // exactly one must exist.
            NodeList documentNodes = document.getElementsByTagName("via_profile");
            if (documentNodes.getLength() == 0) {
                throw new InvalidConfigException("No profiles in the config");
            }
            if (documentNodes.getLength() != 1) {
                throw new InvalidConfigException(
                        "The config has to contain only one profile tag"
                );
            }

            Node documentElement = documentNodes.item(0);
            NodeList children = documentElement.getChildNodes();
            int count = children.getLength();
            // Whitespace text nodes count as children, so this fails only for an element with no
            // content at all, such as <via_profile/>.
            if (count == 0) {
                throw new InvalidConfigException("No profile nodes in the config"
                );
            }
            // Only direct element children are dispatched. For a repeated scalar tag the last
            // occurrence wins, while a repeated section is parsed again into the same ViaConfig.
            for (int i = 0; i < count; ++i) {
                Node current = children.item(i);
                if (current instanceof Element) {
                    String name = current.getNodeName();
                    if ("name".equalsIgnoreCase(name)) {
                        config.name = getRequiredText(current);
                    } else if ("user".equalsIgnoreCase(name)) {
                        config.user = getRequiredText(current);
                    } else if ("role".equalsIgnoreCase(name)) {
                        config.role = getRequiredText(current);
                    } else if ("num_controllers".equalsIgnoreCase(name)) {
                        config.controllerCount = parseInt(current);
                    } else if ("num_auth_profiles".equalsIgnoreCase(name)) {
                        config.authProfileCount = parseInt(current);
                    } else if ("num_wlan_profiles".equalsIgnoreCase(name)) {
                        config.wlanProfileCount = parseInt(current);
                    } else if ("num_split_tunnels".equalsIgnoreCase(name)) {
                        config.splitTunnelCount = parseInt(current);
                    } else if ("num_dst_traffic_block_selectors".equalsIgnoreCase(name)) {
                        config.dstTrafficBlockSelectorCount = parseInt(current);
                    } else if ("support_email_address".equalsIgnoreCase(name)) {
                        config.supportEmailAddress = getText(current);
                    } else if ("dns_suffix_list".equalsIgnoreCase(name)) {
                        // Splitting on commas keeps surrounding spaces, so "a.com, b.com" gives
                        // "a.com" and " b.com". Arrays.asList returns a fixed-size list.
                        config.dnsSuffixList = Arrays.asList(
                                TextUtils.split(getText(current), ",")
                        );
                    } else if ("client_netmask".equalsIgnoreCase(name)) {
                        // Stored as a prefix length, not as the dotted mask text.
                        config.clientPrefixLength = ViaHelper.netmaskToPrefixLength(
                                getRequiredText(current)
                        );
                    } else if ("via_enable_suiteb".equalsIgnoreCase(name)) {
                        config.suiteBEnabled = parseBoolean(current);
                    } else if ("via_enable_ikev2".equalsIgnoreCase(name)) {
                        config.ikev2Enabled = parseBoolean(current);
                    } else if ("via_ikev2_auth".equalsIgnoreCase(name)) {
                        config.ikev2Auth = parseInt(current);
                    } else if ("via_enable_supplicant".equalsIgnoreCase(name)) {
                        config.supplicantEnabled = parseBoolean(current);
                    } else if ("via_auto_launch_supplicant".equalsIgnoreCase(name)) {
                        config.autoLaunchSupplicant = parseBoolean(current);
                    } else if ("enablefips".equalsIgnoreCase(name)) {
                        // enablefips is kept as the raw integer rather than run through
                        // parseBoolean.
                        config.fipsMode = parseInt(current);
                    } else if ("via_cc_log_enable".equalsIgnoreCase(name)) {
                        config.ccLogEnable = parseInt(current);
                    } else if ("controllers".equalsIgnoreCase(name)) {
                        parseControllers(config, (Element) current);
                    } else if ("login".equalsIgnoreCase(name)) {
                        parseLogin(config, (Element) current);
                    } else if ("ike".equalsIgnoreCase(name)) {
                        // The ike and ipsec sections are order-sensitive: parseIpsec decides where
                        // to store its result by looking at which IKE slot is already filled, so
                        // an ipsec tag placed before any ike tag lands in the default
                        // ipsecParams slot.
                        parseIke(config, (Element) current);
                    } else if ("ipsec".equalsIgnoreCase(name)) {
                        parseIpsec(config, (Element) current);
                    } else if ("auth_profiles".equalsIgnoreCase(name)) {
                        // auth_profile children read profile.vpnOptions when auth_type is 3, so the
                        // login section must come before auth_profiles or that read fails on a
                        // null identity.
                        parseAuthProfiles(config, (Element) current);
                    } else if ("split_tunnels".equalsIgnoreCase(name)) {
                        parseSplitTunnels(config, (Element) current);
                    } else if ("client_wlan_profiles".equalsIgnoreCase(name)) {
                        parseWlanProfiles(config, (Element) current);
                    } else if ("dst_traffic_block".equalsIgnoreCase(name)) {
                        parseDstTraffic(config, (Element) current);
                    } else if ("dst_traffic_block_selectors".equalsIgnoreCase(name)) {
                        // This tag is read as a boolean flag. The selector count from
                        // num_dst_traffic_block_selectors is stored but not compared with anything
                        // in validate.
                        config.dstTrafficBlockEnabled = parseBoolean(current);
                    } else if ("allow_user_disconnect".equalsIgnoreCase(name)) {
                        config.allowUserDisconnect = parseBoolean(current);
                    } else if ("via_lockdown_all_settings".equalsIgnoreCase(name)) {
                        config.lockdownAllSettings = parseBoolean(current);
                    } else if ("via_controllers_load_balance".equalsIgnoreCase(name)) {
                        config.controllersLoadBalance = parseBoolean(current);
                    } else if ("ocsp_url_ike".equalsIgnoreCase(name)) {
                        // The presence of either OCSP URL tag turns OCSP on regardless of
                        // its text, but a later enableocsp tag can still turn it off, since the
                        // last tag seen wins.
                        config.featureFlags.enableSplitTunnel = true;
                    } else if ("ocsp_url_eap".equalsIgnoreCase(name)) {
                        config.featureFlags.enableSplitTunnel = true;
                    } else if ("enableocsp".equalsIgnoreCase(name)) {
                        config.featureFlags.enableSplitTunnel = parseBoolean(current);
                    } else if ("ocsp_fallback".equalsIgnoreCase(name)) {
                        // ocsp_fallback is stored in enableKeepAlive.
                        config.featureFlags.enableKeepAlive = parseBoolean(current);
                    } else if ("rdns".equalsIgnoreCase(name)) {
                        parseRdns(config, (Element) current);
                    } else if ("via_banner_message".equalsIgnoreCase(name)) {
                        config.bannerMessage = getText(current);
                    } else if ("via_banner_message_reappear_timeout".equalsIgnoreCase(name)) {
                        config.bannerReappearTimeoutHours = parseInt(current);
                    } else if ("tos_dscp".equalsIgnoreCase(name)) {
                        // DSCP occupies the upper six bits of the TOS byte
                        config.tos = parseInt(current) * 4;
                    } else if ("via_mtu".equalsIgnoreCase(name)) {
                        config.mtu = parseInt(current);
                        Log.i(VIA_TAG, prefixMessage(" mtu value : " + config.mtu));
                    } else {
                        Log.w(VIA_TAG,
                                prefixMessage(
                                        String.format(
                                                "Unknown profile tag '%s'", name
                                        )
                                )
                        );
                    }
                }
            }

            // The timestamp is taken before validation, on a config that is returned only if
            // validate passes.
            config.lastUpdated = Calendar.getInstance().getTime();
            // validate both checks config and completes it by filling ikeSettings and ipsecParams,
            // so it must run after every section has been parsed.
            validate(config);

            return config;

        } catch (InvalidConfigException e) {
            // Rethrown unchanged so that validation messages are not wrapped a second time.
            throw e;
        } catch (Exception e) {
            // Everything else, such as a NumberFormatException from parseInt, an
            // IllegalArgumentException from parseEnum or a SAX parse error, becomes an
            // InvalidConfigException that carries the cause.
            throw new InvalidConfigException(e);
        }
    }

    /**
     * Base for the WLAN subtree parsers. A subclass implements parseTag to return true for the
     * tags it handles and false for others, and parseChildren feeds it each direct element child
     * in document order.
     */
    private static abstract class XmlSectionParser {
        protected abstract boolean parseTag(String name, Node node) throws InvalidConfigException;

        /**
         * Returns the first direct element child whose name matches tag, ignoring case, or null;
         * deeper descendants are not searched.
         */
        public static Node findChild(Node config, String tag) {
            NodeList children = config.getChildNodes();
            int count = children.getLength();

            for (int i = 0; i < count; ++i) {
                Node current = children.item(i);
                if (current instanceof Element) {
                    String name = current.getNodeName();
                    if (name.equalsIgnoreCase(tag)) {
                        return current;
                    }
                }
            }

            return null;
        }

        protected void parseChildren(Node config) throws InvalidConfigException {
            NodeList children = config.getChildNodes();
            int count = children.getLength();
            for (int i = 0; i < count; ++i) {
                Node current = children.item(i);
                if (current instanceof Element) {
                    final String name = current.getNodeName();
                    // A false result only logs the tag with the subclass name, and the remaining
                    // siblings are still parsed.
                    if (!parseTag(name, current)) {
                        Log.w(VIA_TAG,
                                prefixMessage(String.format(
                                        "Unknown tag '%s' in %s", name, this.getClass().getSimpleName()))
                        );
                    }
                }
            }
        }
    }

    private static class SsidParser extends XmlSectionParser {
        private final WifiProfile.NetworkIdentity ssid;

        public SsidParser(WifiProfile.NetworkInfo2 out) {
            // The new NetworkIdentity is attached to the caller's NetworkInfo2 at once, so the
            // values parsed here land in the object that SsidConfigParser returns. A second SSID
            // tag attaches a fresh identity and drops the first.
            ssid = out.identity = new WifiProfile.NetworkIdentity();
        }

        public void parse(Node config) throws InvalidConfigException {
            parseChildren(config);
        }

        @Override
        protected boolean parseTag(String name, Node node) throws InvalidConfigException {
            // If both hex and name appear, both are kept; validate needs only one of them.
            if (name.equalsIgnoreCase("hex")) {
                ssid.ssidHex = getRequiredText(node);
                return true;
            }
            if (name.equalsIgnoreCase("name")) {
                ssid.ssidName = getRequiredText(node);
                return true;
            }

            return false;
        }
    }

    private static class WlanProfileParser extends XmlSectionParser {
        /**
         * One parser instance fills exactly one WifiProfile.
         */
        private final WifiProfile wlanProfile = new WifiProfile();

        public WifiProfile parse(Node config) throws InvalidConfigException {
            parseChildren(config);
            return wlanProfile;
        }

        @Override
        protected boolean parseTag(String name, Node node) throws InvalidConfigException {
            if (name.equalsIgnoreCase("name")) {
                wlanProfile.name = getRequiredText(node);
                return true;
            }
            if (name.equalsIgnoreCase("SSIDConfig")) {
                wlanProfile.networkInfo = new SsidConfigParser().parse(node);
                return true;
            }

            // The connectionType text is stored in identity and the connectionMode text in
            // password; both must be non-empty.
            if (name.equalsIgnoreCase("connectionType")) {
                wlanProfile.identity = getRequiredText(node);
                return true;
            }
            if (name.equalsIgnoreCase("connectionMode")) {
                wlanProfile.password = getRequiredText(node);
                return true;
            }
            // Only the security child of MSM is used. An MSM section without one returns false and
            // is logged as unknown, leaving securitySettings null for validate to reject.
            if (name.equalsIgnoreCase("MSM")) {
                Node msm = XmlSectionParser.findChild(node, "security");
                if (msm != null) {
                    wlanProfile.securitySettings = new SecurityParser().parse(msm);
                    return true;
                }
            }
            return false;
        }
    }

    private static class SecurityParser extends XmlSectionParser {
        private final WifiProfile.SecuritySettings security = new WifiProfile.SecuritySettings();

        public WifiProfile.SecuritySettings parse(Node config) throws InvalidConfigException {
            parseChildren(config);
            return security;
        }

        @Override
        protected boolean parseTag(String name, Node node) throws InvalidConfigException {
            // Each sub-section gets a fresh parser, so a repeated authEncryption or OneX section
            // replaces the earlier result.
            if (name.equalsIgnoreCase("authEncryption")) {
                security.wirelessSecurity = new AuthEncryptionParser().parse(node);
                return true;
            } else if (name.equalsIgnoreCase("OneX")) {
                security.eapAuth = new OneXParser().parse(node);
                return true;
            } else {
                return false;
            }
        }

    }

    private static class AuthEncryptionParser extends XmlSectionParser {
        private final WifiProfile.WirelessSecurity authEncryption = new WifiProfile.WirelessSecurity();

        public WifiProfile.WirelessSecurity parse(Node config) throws InvalidConfigException {
            parseChildren(config);
            return authEncryption;
        }

        @Override
        protected boolean parseTag(String name, Node node) throws InvalidConfigException {

            if (name.equalsIgnoreCase("authentication")) {
                // An unknown label does not fail the parse: the IllegalArgumentException from
                // fromLabel is logged and the field is set to INVALID. An empty tag still throws
                // InvalidConfigException from getRequiredText, which this catch does not
                // intercept.
                try {
                    authEncryption.authenticationType = WifiProfile.AuthenticationType.fromLabel(getRequiredText(node));
                } catch (IllegalArgumentException e) {
                    Log.e(VIA_TAG,
                            prefixMessage("Unexpected authEncryption.authentication tag value"), e);
                    authEncryption.authenticationType = WifiProfile.AuthenticationType.INVALID;
                }
                return true;
            } else if (name.equalsIgnoreCase("encryption")) {
                try {
                    // Handled the same way as authentication: an unknown label becomes INVALID,
                    // while empty text still fails the parse.
                    authEncryption.encryptionType = WifiProfile.EncryptionType.fromLabel(getRequiredText(node));
                } catch (IllegalArgumentException e) {
                    Log.e(VIA_TAG, prefixMessage("Unexpected authEncryption.encryption tag value"), e);
                    authEncryption.encryptionType = WifiProfile.EncryptionType.INVALID;
                }
                return true;
            } else if (name.equalsIgnoreCase("useOneX")) {
                // useOneX is stored in fipsEnabled, and when it is true validate requires a OneX
                // section.
                authEncryption.fipsEnabled = parseBoolean(node);
                return true;
            } else {
                return false;
            }
        }
    }

    private static class OneXParser extends XmlSectionParser {
        private final WifiProfile.TunnelAuth oneX = new WifiProfile.TunnelAuth();

        public WifiProfile.TunnelAuth parse(Node config) throws InvalidConfigException {
            parseChildren(config);
            return oneX;
        }

        @Override
        protected boolean parseTag(String name, Node node) throws InvalidConfigException {
            if (name.equalsIgnoreCase("authMode")) {
                // The authMode text is stored in anonymousIdentity.
                oneX.anonymousIdentity = getRequiredText(node);
                return true;
            } else if (name.equalsIgnoreCase("EAPConfig")) {
                // EAPConfig is used only through its EapHostConfig child. Without that child the
                // tag is logged as unknown and eapSettings stays unset, which validate accepts.
                final Node eapHostConfig = XmlSectionParser.findChild(node, "EapHostConfig");
                if (eapHostConfig != null) {
                    oneX.eapSettings = new EapHostConfigParser().parse(eapHostConfig);
                    return true;
                }
            }
            return false;
        }
    }

    private static class EapHostConfigParser extends XmlSectionParser {
        private final WifiProfile.EapSettings eapHostConfig = new WifiProfile.EapSettings();

        public WifiProfile.EapSettings parse(Node config) throws InvalidConfigException {
            parseChildren(config);
            return eapHostConfig;
        }

        @Override
        protected boolean parseTag(String name, Node node) throws InvalidConfigException {
            // Only an EapMethod child is taken; every other child of EapHostConfig is logged as
            // unknown.
            if (name.equalsIgnoreCase("EapMethod")) {
                eapHostConfig.eapConfig = new EapCommonParser().parse(node);
                return true;
            }
            return false;
        }
    }

    private static class EapCommonParser extends XmlSectionParser {
        private final WifiProfile.EapConfig eapCommon = new WifiProfile.EapConfig();

        public WifiProfile.EapConfig parse(Node config) throws InvalidConfigException {
            parseChildren(config);
            return eapCommon;
        }

        @Override
        protected boolean parseTag(String name, Node node) throws InvalidConfigException {
            // DocumentBuilderFactory.newInstance is not namespace-aware by default, so node names
            // keep their prefix and the match is on the literal text "eapCommon:Type".
            if (name.equalsIgnoreCase("eapCommon:Type")) {
                try {
                    // NumberFormatException extends IllegalArgumentException, so non-numeric text
                    // is caught here too and becomes INVALID, just like an unknown code. Only
                    // empty text escapes, as InvalidConfigException.
                    eapCommon.method = WifiProfile.EapMethod.fromCode(parseInt(node));
                } catch (IllegalArgumentException e) {
                    Log.e(VIA_TAG,
                            prefixMessage("Unexpected eapMethod.type tag value"), e
                    );
                    eapCommon.method = WifiProfile.EapMethod.INVALID;
                }
                return true;
            } else if (name.equalsIgnoreCase("eapCommon:AuthorId")) {
                // Unlike the type, a non-numeric AuthorId is not caught here and fails the whole
                // parse.
                eapCommon.phase2 = parseInt(node);
                return true;
            }

            return false;
        }
    }

    private static class SsidConfigParser extends XmlSectionParser {
        private final WifiProfile.NetworkInfo2 wlanSsidConfig = new WifiProfile.NetworkInfo2();

        public WifiProfile.NetworkInfo2 parse(Node config) throws InvalidConfigException {
            parseChildren(config);
            return wlanSsidConfig;
        }

        @Override
        protected boolean parseTag(String name, Node node) throws InvalidConfigException {
            if (name.equalsIgnoreCase("SSID")) {
                // SsidParser writes straight into wlanSsidConfig, so no return value is needed.
                new SsidParser(wlanSsidConfig).parse(node);
                return true;
            } else if (name.equalsIgnoreCase("nonBroadcast")) {
                // nonBroadcast is stored as hidden, using parseBoolean's rule that accepts either
                // numbers or words.
                wlanSsidConfig.hidden = parseBoolean(node);
                return true;
            }
            return false;
        }
    }
}
