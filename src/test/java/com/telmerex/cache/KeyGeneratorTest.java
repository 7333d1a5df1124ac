/*
 * Checks KeyGenerator.createKey for several argument counts and types. A single argument comes
 * back unchanged, here as an Integer. Two or more arguments are joined by their string forms with
 * colons, with null written as "null". The last case gives the same text that the number 5 would
 * give in that position, so a number and its string form yield equal keys.
 */
package com.telmerex.cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyGeneratorTest {

    @Test
    public void keysJoinTheirPartsWithColons() {
        assertEquals(Integer.valueOf(5), KeyGenerator.createKey(5));
        assertEquals("3:7", KeyGenerator.createKey(3, 7));
        assertEquals("-1:7:9", KeyGenerator.createKey(-1, 7, 9));
        assertEquals("1:2:3:4", KeyGenerator.createKey(1, 2, 3, 4));
        assertEquals("true:false:1:2:3:s:null", KeyGenerator.createKey(true, false, 1, 2, 3, "s", null));
        assertEquals("true:false:1:2:3:4:s:p", KeyGenerator.createKey(true, false, 1, 2, 3, 4, "s", "p"));
        assertEquals("false:1:2:a:b:c:d", KeyGenerator.createKey(false, 1, 2, "a", "b", "c", "d"));
        assertEquals("1:x", KeyGenerator.createKey(1, "x"));
        assertEquals("1:2:x", KeyGenerator.createKey(1, 2, "x"));
        assertEquals("1:2:x:y", KeyGenerator.createKey(1, 2, "x", "y"));
        assertEquals("1:5:x", KeyGenerator.createKey(1, "5", "x"));
    }
}
