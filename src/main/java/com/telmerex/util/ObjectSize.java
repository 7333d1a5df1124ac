package com.telmerex.util;

/**
 * Sizes of values in bytes.
 */
public class ObjectSize {

    private ObjectSize() {
    }

    /**
     * @return the size of the string's characters, two bytes each
     */
    public static int sizeofString(String s) {
        // Counts characters only: 12 characters give 24 bytes. A null string throws
        // NullPointerException.
        return s.length() * 2;
    }
}
