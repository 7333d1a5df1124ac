package com.telmerex.cache;

import java.io.Serializable;

/**
 * Event sent between the caches of several VMs: type 0 flushes the region, type 1 invalidates the key.
 */
public class CacheEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String regionPath;
    private Serializable key;
    /**
     * A type 0 event carries a null key, so code reading the key of an event must allow null.
     */
    private int type;

    public CacheEvent(String regionPath, Serializable key, int type) {
        this.regionPath = regionPath;
        this.key = key;
        this.type = type;
    }

    public String getRegionPath() {
        return regionPath;
    }

    public Serializable getKey() {
        return key;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // Tests use this text as their assertion message, so it should keep the region path, key
        // and type.
        return "[CacheEvent regionPath=" + regionPath + ", key=" + key + ", type=" + type + "]";
    }
}
