/*
 * Plain JUnit tests, with no Android runtime, of ViaHelper's static conversions. They cover IPv4
 * text to int and back, netmask to prefix length, address literal recognition, integer parsing
 * with a fallback, last-logon formatting and reading a whole stream as UTF-8.
 */
package com.cytalia.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ViaHelperTest {

    @Test
    public void convertsIpv4AddressesAndNetmasks() throws Exception {
        // The octets pack with the first one highest: 10, 1, 2, 3 give 0x0A, 0x01, 0x02, 0x03.
        assertEquals(0x0A010203, ViaHelper.addressToInt("10.1.2.3"));
        assertEquals("192.168.0.1", ViaHelper.intToAddress(ViaHelper.addressToInt("192.168.0.1")).getHostAddress());
        assertEquals("10.0.0.0", ViaHelper.intToAddress(0x0A000000).getHostAddress());
        // anything but a dotted IPv4 address converts to -1, which the route carving skips
        assertEquals(-1, ViaHelper.addressToInt("192.168.1.300"));
        assertEquals(-1, ViaHelper.addressToInt("10.1.2"));
        assertEquals(-1, ViaHelper.addressToInt("vpn.example.com"));

        assertEquals(24, ViaHelper.netmaskToPrefixLength("255.255.255.0"));
        assertEquals(20, ViaHelper.netmaskToPrefixLength("255.255.240.0"));
        assertEquals(32, ViaHelper.netmaskToPrefixLength("255.255.255.255"));
        assertEquals(0, ViaHelper.netmaskToPrefixLength("0.0.0.0"));
    }

    @Test
    public void tellsAddressLiteralsFromHostNames() {
        assertTrue(ViaHelper.isIpv4Address("172.16.0.254"));
        assertFalse(ViaHelper.isIpv4Address("172.16.0"));
        assertFalse(ViaHelper.isIpv4Address("172.16.0.a"));
        assertFalse(ViaHelper.isIpv4Address("fe80::1"));

        assertTrue(ViaHelper.isIpv6Address("fe80::1"));
        assertTrue(ViaHelper.isIpv6Address("::ffff:10.0.0.1"));
        assertFalse(ViaHelper.isIpv6Address("10.0.0.1"));
        assertFalse(ViaHelper.isIpv6Address("vpn.example.com"));
        // A bracketed literal is rejected, so callers must strip URL brackets before asking.
        assertFalse(ViaHelper.isIpv6Address("[fe80::1]"));
        assertFalse(ViaHelper.isIpv6Address("abc:xyz"));
    }

    @Test
    public void parsesNumbersWithDefaults() {
        // Surrounding whitespace is trimmed. Text that does not parse, and null, both return the
        // given default.
        assertEquals(42, ViaHelper.parseInt(" 42 ", 0));
        assertEquals(7, ViaHelper.parseInt("n/a", 7));
        assertEquals(3, ViaHelper.parseInt(null, 3));

        // Empty, zero and non-numeric values all format to an empty string, while a numeric
        // epoch-seconds value formats into date text.
        assertEquals("", ViaHelper.formatLastLogon(""));
        assertEquals("", ViaHelper.formatLastLogon("0"));
        assertEquals("", ViaHelper.formatLastLogon("never"));
        assertTrue(ViaHelper.formatLastLogon("1700000000").contains("2023"));
    }

    @Test
    public void readsTheWholeStreamAsUtf8() throws Exception {
        StringBuilder text = new StringBuilder();
        // More than 20000 characters of two- and three-byte UTF-8 text. Multi-byte sequences can
        // then straddle read boundaries, and they must come back intact.
        while (text.length() < 20000) {
            text.append("<name>Zürich €</name>\n");
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        assertEquals(text.toString(), ViaHelper.readString(new ByteArrayInputStream(bytes)));
    }
}
