package com.telmerex.cache;

import java.io.Serializable;

/**
 * A cache for one region, as handed out by the CacheFactory.
 */
public interface Cache {

    /**
     * Putting an existing key replaces its value; get and getCacheElement return null once the key
     * is removed or the region flushed.
     */
    void put(Serializable key, Object value);

    Object get(Serializable key);

    CacheElement getCacheElement(Serializable key);

    void remove(Serializable key);

    void flush();

    /**
     * Remove dependentKey from this region when dependsOnKey is removed from the region at regionPath.
     */
    void addDependency(Serializable dependentKey, String regionPath, Serializable dependsOnKey);

    /**
     * Flush this region when the region at regionPath removes an element.
     */
    void addDependency(String regionPath);
}
