/*
 * Checks Version.atLeast: missing parts count as zero, parts compare as numbers (2.10 beats 2.9),
 * and a longer minimum with a nonzero extra part fails.
 */
package net.renleza.runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void comparesPartByPartAsNumbersWithMissingPartsAsZero() {
        assertTrue(Version.atLeast("2.0", "2.0.0"));
        assertTrue(Version.atLeast("2.0.0", "2"));
        assertFalse(Version.atLeast("1.9.9", "2.0.0"));
        assertTrue(Version.atLeast("2.10.0", "2.9.9"));
        assertFalse(Version.atLeast("2.0.0", "2.0.0.1"));
    }
}
