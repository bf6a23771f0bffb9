/*
 * Checks Utils.base36 with lowercase digits: 100 = 2×36+28 gives "2s" and 1000 = 27×36+28 gives
 * "rs".
 */
package com.google.jplurk;

import junit.framework.TestCase;

public class UtilsTest extends TestCase {

    protected void setUp() throws Exception {
        super.setUp();
    }

    public void testBase36() {
        assertEquals("1", Utils.base36(1L));
        assertEquals("a", Utils.base36(10L));
        assertEquals("2s", Utils.base36(100L));
        assertEquals("rs", Utils.base36(1000L));
        assertEquals("7ps", Utils.base36(10000L));
        assertEquals("6oxfe3", Utils.base36(404667435L));
    }
}
