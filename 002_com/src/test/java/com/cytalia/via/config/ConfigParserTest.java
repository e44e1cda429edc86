/*
 * Drives ConfigParser with in-memory XML: one full profile is checked field by field against the
 * ViaConfig it builds, then variants of MINIMAL must each be rejected with a specific
 * InvalidConfigException message. Each variant is made by a string replace on MINIMAL that changes
 * one count, element or section, so the expected message shows which check fired. The full profile
 * carries an IKEv1 and an IKEv2 pair of ike and ipsec sections, and the asserts show the parser
 * keeping both and selecting one through the IKEv2 flag.
 */
package com.cytalia.via.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric, so Android framework classes are available to the parser and model.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

    /** A profile with one IKEv1 pre-shared-key setup: the smallest one the parser accepts. */
    private static final String MINIMAL = "<via_profile><name>p</name>"
            + "<num_controllers>1</num_controllers><num_auth_profiles>1</num_auth_profiles>"
            + "<controllers><controller><address>vpn.example.com</address><internal_ip>10.0.0.1</internal_ip>"
            + "</controller></controllers>"
            + "<login><via_save_passwords>1</via_save_passwords></login>"
            + "<ike><ike_version>1</ike_version><authentication>PRE_SHARED</authentication>"
            + "<hash>SHA</hash><psk_encrypted>00ff</psk_encrypted></ike>"
            + "<ipsec><num_transforms>1</num_transforms>"
            + "<transform_sets><transform_set><name>t</name></transform_set></transform_sets></ipsec>"
            + "<auth_profiles><auth_profile><name>default</name></auth_profile></auth_profiles>"
            + "</via_profile>";

    /**
     * Encodes the XML as UTF-8 bytes and passes it as a stream, the form ConfigParser.parse takes.
     */
    private static ViaConfig parse(String xml) {
        return ConfigParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Parses xml, which must fail with an InvalidConfigException, and returns its message. */
    private static String failure(String xml) {
        // Any exception is caught so that a wrong type fails the assertion below with the
        // exception's text, instead of escaping as an error.
        try {
            parse(xml);
        } catch (Exception e) {
            assertTrue(String.valueOf(e), e instanceof InvalidConfigException);
            return e.getMessage();
        }
        // Reached only when parse returned; fail throws, and the return after it exists for the
        // compiler.
        fail("accepted " + xml);
        return null;
    }

    @Test
    public void fullProfileFillsTheModel() {
        // The ike and ipsec sections each appear twice, first with ike_version 1 and then 2;
        // via_enable_ikev2 decides which pair becomes ikeSettings and ipsecParams, while both stay
        // reachable through the version-specific fields.
        ViaConfig config = parse("<via_profile><name>corp</name><user>alice</user>"
                + "<num_controllers>2</num_controllers><num_auth_profiles>2</num_auth_profiles>"
                + "<num_split_tunnels>2</num_split_tunnels><client_netmask>255.255.255.0</client_netmask>"
                + "<dns_suffix_list>corp.example,lab.example</dns_suffix_list>"
                + "<via_enable_ikev2>1</via_enable_ikev2><via_ikev2_auth>26</via_ikev2_auth>"
                + "<enablefips>1</enablefips><allow_user_disconnect>true</allow_user_disconnect>"
                + "<enableocsp>1</enableocsp><tos_dscp>10</tos_dscp><via_mtu>1300</via_mtu>"
                + "<via_banner_message>Welcome</via_banner_message>"
                + "<controllers>"
                + "<controller><address>vpn1.example.com</address><internal_ip>10.0.0.1</internal_ip>"
                + "<description>East</description></controller>"
                + "<controller><address>vpn2.example.com</address><internal_ip>10.0.0.2</internal_ip>"
                + "<description>West</description></controller></controllers>"
                + "<login><via_max_reconnect_attempts>3</via_max_reconnect_attempts>"
                + "<via_auto_login>1</via_auto_login><via_split_tunneling>1</via_split_tunneling>"
                + "<via_save_passwords>1</via_save_passwords><via_max_timeout>60</via_max_timeout>"
                + "<via_client_logging>1</via_client_logging></login>"
                + "<ike><ike_version>1</ike_version><authentication>PRE_SHARED</authentication>"
                + "<hash>SHA</hash><psk_encrypted>00ff</psk_encrypted></ike>"
                + "<ipsec><mapname>v1map</mapname><num_transforms>1</num_transforms><transform_sets>"
                + "<transform_set><name>t1</name><encryption>3DES</encryption><hash>MD5</hash></transform_set>"
                + "</transform_sets></ipsec>"
                + "<ike><ike_version>2</ike_version><authentication>USER_CERT</authentication>"
                + "<encryption>AES256</encryption><hash>SHA2_256</hash><group>19</group><keylen>256</keylen>"
                + "<lifetime>86400</lifetime><ak_psk_encrypted></ak_psk_encrypted></ike>"
                + "<ipsec><mapname>v2map</mapname><lifetime>7200</lifetime><num_transforms>2</num_transforms>"
                + "<transform_sets>"
                + "<transform_set><name>a</name><encryption>AES256</encryption><hash>SHA256</hash></transform_set>"
                + "<transform_set><name>b</name><encryption>AES128</encryption><hash>SHA</hash></transform_set>"
                + "</transform_sets></ipsec>"
                + "<auth_profiles>"
                + "<auth_profile><name>staff</name><description>Staff</description><auth_type>1</auth_type></auth_profile>"
                + "<auth_profile><name>sso</name><description>Single sign-on</description><auth_type>3</auth_type></auth_profile>"
                + "</auth_profiles>"
                + "<split_tunnels>"
                + "<split_tunnel><address>10.1.0.0</address><netmask>255.255.0.0</netmask></split_tunnel>"
                + "<split_tunnel><address>192.168.5.0</address><netmask>255.255.255.0</netmask></split_tunnel>"
                + "</split_tunnels>"
                + "<dst_traffic_block_selectors>1</dst_traffic_block_selectors>"
                + "<num_dst_traffic_block_selectors>1</num_dst_traffic_block_selectors>"
                + "<dst_traffic_block><dst_traffic><block_address>172.16.0.0</block_address>"
                + "<block_mask>255.240.0.0</block_mask></dst_traffic></dst_traffic_block>"
                + "<rdns><rdn><rdn_cn>vpn</rdn_cn><rdn_o>Example</rdn_o></rdn></rdns>"
                + "</via_profile>");

        assertEquals("corp", config.name);
        assertEquals("alice", config.user);

        assertEquals(2, config.controllerCount);
        ControllerEntry west = config.controllers.get(1);
        assertEquals("vpn2.example.com", west.hostname);
        assertEquals("10.0.0.2", west.internalIp);
        // ControllerEntry's toString gives the description, not the address.
        assertEquals("West", west.toString());

        assertEquals(2, config.authProfileCount);
        IkeSetting sso = config.authProfiles.get(1);
        assertEquals("sso", sso.name);
        // IkeSetting's toString likewise gives the description, while authType holds the auth_type
        // number.
        assertEquals("Single sign-on", sso.toString());
        assertEquals(3, sso.authType);

        assertEquals(2, config.splitTunnels.size());
        assertEquals("10.1.0.0", config.splitTunnels.get(0).address);
        assertEquals(16, config.splitTunnels.get(0).prefixLength);
        assertEquals(24, config.splitTunnels.get(1).prefixLength);

        // The IKEv2 flag picks the version 2 sections; its auth type comes from via_ikev2_auth.
        assertSame(config.ikev2Settings, config.ikeSettings);
        // via_ikev2_auth 26 yields EAP_MSCHAPv2 even though the IKEv2 ike section says USER_CERT.
        assertEquals(IkeAuthenticationType.EAP_MSCHAPv2, config.ikeSettings.authType);
        assertEquals("AES256", config.ikeSettings.encryption);
        assertEquals("SHA2_256", config.ikeSettings.hashAlgorithm);
        // The DH group stays the raw string, while key length and lifetime are numbers.
        assertEquals("19", config.ikeSettings.dhGroup);
        assertEquals(256, config.ikeSettings.keyLength);
        assertEquals(86400, config.ikeSettings.lifetime);
        // The IKEv2 section, which has an empty ak_psk_encrypted element, reports akMode; the
        // IKEv1 section, without that element, does not.
        assertTrue(config.ikeSettings.akMode);
        assertEquals(IkeAuthenticationType.PRE_SHARED, config.ikev1Settings.authType);
        assertEquals("00ff", config.ikev1Settings.pskEncrypted);
        assertFalse(config.ikev1Settings.akMode);

        assertSame(config.ikev2IpsecParams, config.ipsecParams);
        assertEquals("v2map", config.ipsecParams.mapName);
        assertEquals(7200, config.ipsecParams.lifeTime);
        // Transform sets keep document order, so index 1 is the set named b.
        assertEquals("AES128", config.ipsecParams.transformSets.get(1).encryption);
        assertEquals("v1map", config.ikev1IpsecParams.mapName);

        assertEquals(3, config.vpnOptions.maxReconnectAttempts);
        assertTrue(config.vpnOptions.autoLogin);
        assertTrue(config.vpnOptions.splitTunneling);
        assertTrue(config.vpnOptions.clientLogging);
        // A SAML auth profile turns saved passwords off whatever the login section says.
        assertFalse(config.vpnOptions.savePasswords);
        // via_max_timeout from the login section lands on the config itself, not on vpnOptions.
        assertEquals(60, config.maxSessionTimeoutMinutes);

        assertEquals(24, config.clientPrefixLength);
        // The comma-separated dns_suffix_list is split into one entry per suffix, in order.
        assertEquals(Arrays.asList("corp.example", "lab.example"), config.dnsSuffixList);
        assertTrue(config.ikev2Enabled);
        // enablefips keeps its integer value, while allow_user_disconnect is given as the word
        // true and still reads as set.
        assertEquals(1, config.fipsMode);
        assertTrue(config.allowUserDisconnect);
        // The split tunnel feature flag follows via_split_tunneling in the login section.
        assertTrue(config.featureFlags.enableSplitTunnel);
        // tos_dscp is a DSCP value, which sits in the upper six bits of the TOS byte: 10 shifted
        // left by two is 40.
        assertEquals(40, config.tos);
        assertEquals(1300, config.mtu);
        assertEquals("Welcome", config.bannerMessage);
        assertTrue(config.dstTrafficBlockEnabled);
        assertEquals(1, config.dstTrafficBlockSelectorCount);
        assertEquals("172.16.0.0/12", config.dstTrafficBlock);
        assertEquals(1, config.rdnCount);
        assertEquals("vpn", config.rdns.get(0).commonName);
        assertEquals("Example", config.rdns.get(0).organization);
        // lastUpdated is filled in although the XML carries no such element.
        assertNotNull(config.lastUpdated);
    }

    @Test
    public void declaredCountsMustMatchTheLists() {
        // MINIMAL itself parses, so each failure below comes from the single count raised from 1
        // to 2.
        assertNotNull(parse(MINIMAL));
        assertEquals("Invalid number of controllers",
                failure(MINIMAL.replace("<num_controllers>1<", "<num_controllers>2<")));
        assertEquals("Invalid number of auth profiles",
                failure(MINIMAL.replace("<num_auth_profiles>1<", "<num_auth_profiles>2<")));
        assertEquals("Invalid number of IPSEC transfrom sets",
                failure(MINIMAL.replace("<num_transforms>1<", "<num_transforms>2<")));
        // A split tunnel whose address is not IPv4 is dropped, so the declared count no longer
        // matches.
        assertEquals("Invalid number of split tunnels", failure(MINIMAL.replace("</via_profile>",
                "<num_split_tunnels>1</num_split_tunnels><split_tunnels><split_tunnel>"
                        + "<address>net.example</address><netmask>255.0.0.0</netmask>"
                        + "</split_tunnel></split_tunnels></via_profile>")));
    }

    @Test
    public void requiredSectionsMustBePresent() {
        // A root element other than via_profile is reported as having no profile.
        assertEquals("No profiles in the config", failure("<profile/>"));
        // replaceAll takes a regex with a greedy .*; MINIMAL is one line holding each section
        // once, so the match removes exactly that section.
        assertEquals("No controller configured", failure(MINIMAL.replaceAll("<controllers>.*</controllers>", "")));
        assertEquals("Login section does not present", failure(MINIMAL.replaceAll("<login>.*</login>", "")));
        assertEquals("IKE section does not present", failure(MINIMAL.replaceAll("<ike>.*</ike>", "")));
        assertEquals("IPSEC section does not present", failure(MINIMAL.replaceAll("<ipsec>.*</ipsec>", "")));
        assertEquals("No auth profile configured",
                failure(MINIMAL.replaceAll("<auth_profiles>.*</auth_profiles>", "")));
        // Each controller needs an IPv4 internal address.
        assertEquals("Invalid VIA config format", failure(MINIMAL.replace("10.0.0.1", "fe80::1")));
    }

    @Test
    public void authTypeMustSuitTheIkeVersion() {
        // An IKEv1 setup with USER_CERT authentication is refused with the version mismatch
        // message.
        assertEquals("Wrong authentication type for given IKE version",
                failure(MINIMAL.replace(">PRE_SHARED<", ">USER_CERT<")));
        // Pre-shared-key authentication needs a psk_encrypted value.
        assertEquals("PSK is empty", failure(MINIMAL.replace("<psk_encrypted>00ff</psk_encrypted>", "")));
        // Turning SuiteB on rejects the IKEv1 pre-shared-key setup that MINIMAL uses.
        assertEquals("Incompatibility IKE authentication type with SuiteB enabled",
                failure(MINIMAL.replace("</via_profile>", "<via_enable_suiteb>1</via_enable_suiteb></via_profile>")));
        // The unsupported version number is echoed in the message.
        assertEquals("Unsupported IKE version = 3",
                failure(MINIMAL.replace("<ike_version>1<", "<ike_version>3<")));

        // IKEv2 takes its auth type from via_ikev2_auth, and MSCHAPv2 is refused with SuiteB.
        String ikev2 = MINIMAL.replace("<ike_version>1<", "<ike_version>2<")
                .replace("</via_profile>",
                        "<via_enable_ikev2>1</via_enable_ikev2><via_ikev2_auth>0</via_ikev2_auth></via_profile>");
        // via_ikev2_auth 0 yields USER_CERT, which parses while SuiteB is off.
        assertEquals(IkeAuthenticationType.USER_CERT, parse(ikev2).ikeSettings.authType);
        assertEquals("Incompatibility IKE authentication type with SuiteB enabled", failure(ikev2
                .replace("<via_ikev2_auth>0<", "<via_ikev2_auth>26<")
                .replace("</via_profile>", "<via_enable_suiteb>1</via_enable_suiteb></via_profile>")));
    }
}
