/*
 * Feeds PpkParser.parse2 in-memory PPK profiles: one with two controllers is checked field by
 * field, and a table of malformed files must each raise InvalidConfigException with a given
 * message.
 */
package com.cytalia.via.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PpkParserTest {

    private static ConnectionConfig parse(String xml) throws InvalidConfigException {
        return PpkParser.parse2(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parsesOnePpkEntryPerController() throws Exception {
        ConnectionConfig ppk = parse("<ppk_profile><controllers>"
                + "<controller><name>vpn1.example.com</name><ppk_id>id-1</ppk_id><ppk_val>secret-1</ppk_val></controller>"
                + "<controller><name>vpn2.example.com</name><ppk_id>id-2</ppk_id><ppk_val>secret-2</ppk_val></controller>"
                + "</controllers></ppk_profile>");

        // Entries keep document order; name, ppk_id and ppk_val map to controllerName, ppkId and
        // ppkValue.
        assertEquals(2, ppk.controllers.size());
        PpkController second = ppk.controllers.get(1);
        assertEquals("vpn2.example.com", second.controllerName);
        assertEquals("id-2", second.ppkId);
        assertEquals("secret-2", second.ppkValue);
        assertNotNull(ppk.lastUpdated);
    }

    @Test
    public void rejectsFilesWithoutControllersOrValues() {
        // Each row pairs an input with its expected message: a ppk_profile root holding only
        // whitespace, a root other than ppk_profile, and a controller whose ppk_id is empty.
        String[][] cases = {
                {"<ppk_profile> </ppk_profile>", "Invalid PPK file configured"},
                {"<controllers/>", "No profiles in the config"},
                {"<ppk_profile><controllers><controller><name>vpn</name><ppk_id></ppk_id></controller>"
                        + "</controllers></ppk_profile>", "'ppk_id' tag has no value"},
        };
        for (String[] c : cases) {
            try {
                parse(c[0]);
                // fail throws an AssertionError, which the catch below does not take, so an
                // accepted input fails the test.
                fail("accepted " + c[0]);
            } catch (InvalidConfigException e) {
                // The input is the assertion message, naming the row that failed.
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }
}
