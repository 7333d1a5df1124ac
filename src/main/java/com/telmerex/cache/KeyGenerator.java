/*
 * Builds cache keys by joining the given values in argument order with ":" into one String; the
 * single-int overload instead returns the boxed int itself. Every overload is static and
 * stateless, so callers may use it from any thread. Keys are plain strings, so different overloads
 * can yield equal keys: createKey(1, 2) and createKey(1, "2") both give "1:2".
 */
package com.telmerex.cache;

import java.io.Serializable;

/**
 * Helper class for generating a key from a set of objects. The key is a String made from the various keys, separated
 * by ':'
 */
public class KeyGenerator {

    /**
     * Separator placed between each pair of adjacent values; it is not escaped, so a string
     * argument that itself contains ":" adds extra separators to the key.
     */
    public static final String KEY_DELIMITER = ":";

    /**
     * Returns the int boxed as an Integer, not a String, so createKey(5) does not equal the String
     * "5".
     */
    public static Serializable createKey(final int someId) {
        return someId;
    }

    /**
     * Example: createKey(3, 7) yields "3:7".
     */
    public static Serializable createKey(final int someId, final int someOtherId) {
        StringBuilder strb = new StringBuilder();
        strb.append(someId).append(KEY_DELIMITER).append(someOtherId);
        return strb.toString();
    }

    /**
     * Example: createKey(1, 2, 3) yields "1:2:3".
     */
    public static Serializable createKey(final int someId, final int someOtherId, final int yetAnotherId) {

        StringBuilder strb = new StringBuilder();
        strb.append(someId).append(KEY_DELIMITER).append(someOtherId).append(KEY_DELIMITER).append(yetAnotherId);

        return strb.toString();
    }

    public static Serializable createKey(final int someId, final int someOtherId, final int yetAnotherId, final int id) {

        StringBuilder strb = new StringBuilder();
        strb.append(someId).append(KEY_DELIMITER).append(someOtherId).append(KEY_DELIMITER).append(yetAnotherId)
                .append(KEY_DELIMITER).append(id);

        return strb.toString();
    }

    /**
     * Booleans render as "true" or "false", so createKey(true, false, 1, 2, 3, "a", "b") yields
     * "true:false:1:2:3:a:b".
     */
    public static Serializable createKey(final boolean someBoolean1, final boolean someBoolean2, final int someId,
            final int someOtherId, final int someThirdId, final String someString, final String somePublicationId) {

        StringBuilder strb = new StringBuilder();
        // StringBuilder.append(String) writes a null string as the text "null", so null and "null"
        // produce the same key.
        strb.append(someBoolean1).append(KEY_DELIMITER).append(someBoolean2).append(KEY_DELIMITER).append(someId)
                .append(KEY_DELIMITER).append(someOtherId).append(KEY_DELIMITER).append(someThirdId)
                .append(KEY_DELIMITER).append(someString).append(KEY_DELIMITER).append(somePublicationId);
        return strb.toString();
    }

    /**
     * Same layout as the seven-argument variant with one extra int after the third int, giving
     * eight values joined by seven separators.
     */
    public static Serializable createKey(final boolean someBoolean1, final boolean someBoolean2, final int someId,
            final int someOtherId, final int someThirdId, final int someForthId, final String someString,
            final String somePublicationId) {

        StringBuilder strb = new StringBuilder();
        strb.append(someBoolean1).append(KEY_DELIMITER).append(someBoolean2).append(KEY_DELIMITER).append(someId)
                .append(KEY_DELIMITER).append(someOtherId).append(KEY_DELIMITER).append(someThirdId).append(KEY_DELIMITER)
                .append(someForthId).append(KEY_DELIMITER).append(someString).append(KEY_DELIMITER).append(somePublicationId);
        return strb.toString();
    }

    /**
     * One boolean, two ints and four strings, in that order; for example (true, 1, 2, "a", "b",
     * "c", "d") yields "true:1:2:a:b:c:d".
     */
    public static Serializable createKey(final boolean someBoolean, final int someId, final int someOtherId,
            final String someString1, final String someString2, final String someString3, final String someString4) {

        StringBuilder strb = new StringBuilder();
        strb.append(someBoolean).append(KEY_DELIMITER).append(someId).append(KEY_DELIMITER).append(someOtherId)
                .append(KEY_DELIMITER).append(someString1).append(KEY_DELIMITER).append(someString2).append(KEY_DELIMITER)
                .append(someString3).append(KEY_DELIMITER).append(someString4);
        return strb.toString();
    }

    /**
     * Example: createKey(4, "x") yields "4:x".
     */
    public static Serializable createKey(final int someId, final String someString) {

        StringBuilder strb = new StringBuilder();
        strb.append(someId).append(KEY_DELIMITER).append(someString);
        return strb.toString();
    }

    public static Serializable createKey(final int someId, final int someOtherId, final String someString) {

        StringBuilder strb = new StringBuilder();
        strb.append(someId).append(KEY_DELIMITER).append(someOtherId).append(KEY_DELIMITER).append(someString);
        return strb.toString();
    }

    /**
     * Example: createKey(1, 2, "a", "b") yields "1:2:a:b".
     */
    public static Serializable createKey(final int someId, final int someOtherId, final String someString,
            final String someOtherString) {

        StringBuilder strb = new StringBuilder();
        strb.append(someId).append(KEY_DELIMITER).append(someOtherId).append(KEY_DELIMITER).append(someString)
                .append(KEY_DELIMITER).append(someOtherString);
        return strb.toString();
    }

    /**
     * The middle value is a String here, unlike the all-int overloads, so createKey(1, "2", "c")
     * and createKey(1, 2, "c") yield the same "1:2:c".
     */
    public static Serializable createKey(final int someId, final String someOtherId, final String someString) {

        StringBuilder strb = new StringBuilder();
        strb.append(someId).append(KEY_DELIMITER).append(someOtherId).append(KEY_DELIMITER)
                .append(someString);
        return strb.toString();
    }
}
