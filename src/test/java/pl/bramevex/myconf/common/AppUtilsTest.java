/*
 * Checks that AppUtils.isNewerVersion compares dot-separated version parts as numbers, with null
 * as its first argument.
 */
package pl.bramevex.myconf.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void versionsAreComparedPartByPartAsNumbers() {
        assertTrue(AppUtils.isNewerVersion(null, "1.0", "1.1"));
        // 1.10 is newer than 1.9 because 10 > 9 as numbers, though it sorts lower as text.
        assertTrue(AppUtils.isNewerVersion(null, "1.9", "1.10"));
        assertTrue(AppUtils.isNewerVersion(null, "1.0", "1.0.1"));
        assertFalse(AppUtils.isNewerVersion(null, "1.10", "1.9"));
        // An added trailing zero part does not make a version newer.
        assertFalse(AppUtils.isNewerVersion(null, "1.0", "1.0.0"));
        assertFalse(AppUtils.isNewerVersion(null, "2.0", "1.9.9"));
    }
}
