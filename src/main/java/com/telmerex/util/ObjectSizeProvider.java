package com.telmerex.util;

/**
 * An object that knows its own size in bytes.
 */
public interface ObjectSizeProvider {

    /**
     * Counters add and later subtract this value, so it must not change in between.
     */
    int getObjectSize();
}
