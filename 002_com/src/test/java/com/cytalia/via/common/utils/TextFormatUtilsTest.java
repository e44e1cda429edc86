/*
 * Checks the compact and long elapsed-time formatters and the string masker, including short,
 * domain-bearing and null input.
 */
package com.cytalia.via.common.utils;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextFormatUtilsTest {

    @Test
    public void connectionTimeSkipsEmptyPartsButKeepsSeconds() {
        // Start times are offsets back from this clock reading, so 3725000 ms is 3600000 + 120000
        // + 5000, one hour, two minutes and five seconds.
        long now = SystemClock.elapsedRealtime();
        assertEquals("1h 2m 5s", TextFormatUtils.formatElapsedCompact(now - 3725000));
        // 3605000 ms has zero minutes, and that part is dropped.
        assertEquals("1h 5s", TextFormatUtils.formatElapsedCompact(now - 3605000));
        assertEquals("0s", TextFormatUtils.formatElapsedCompact(now));
        assertEquals("1 hour 2 minutes 5 seconds", TextFormatUtils.formatElapsedHms(now - 3725000));
    }

    @Test
    public void maskingHidesTheMiddleAndNeverTheDomain() {
        assertEquals("**", TextFormatUtils.maskString("ab", "*"));
        assertEquals("s****t", TextFormatUtils.maskString("secret", null));
        assertEquals("u**r@host", TextFormatUtils.maskString("user@host", "*"));
        assertEquals("", TextFormatUtils.maskString(null, "*"));
    }
}
