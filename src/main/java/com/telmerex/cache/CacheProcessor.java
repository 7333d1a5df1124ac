package com.telmerex.cache;

/**
 * Processing step for the elements of a region: a policy, or a feature decorating one.
 */
public interface CacheProcessor {

    void processPut(CacheElement element) throws CacheException;

    void processGet(CacheElement element) throws CacheException;

    /**
     * @return true when the element may be removed from its region
     */
    boolean processRemove(CacheElement element, boolean force) throws CacheException;

    /**
     * Elements handed in before a flush may still be removed with force or put again afterwards.
     */
    void processFlush() throws CacheException;
}
