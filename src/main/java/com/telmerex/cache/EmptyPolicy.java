package com.telmerex.cache;

/**
 * Implementation of a policy that performs no actual processing, used to make sure a dependency tracker or other producers can work independently.
 */
public class EmptyPolicy extends Policy {

    public EmptyPolicy(Region region){
        super(region);
    }

    @Override
    public void processPut(CacheElement element) throws CacheException {
    }

    @Override
    public void processGet(CacheElement element) throws CacheException {
    }

    @Override
    public boolean processRemove(CacheElement element, boolean force) throws CacheException {
        // This always allows removal. With no policy configured, only a dependency tracker's
        // reference check can block a non-forced remove.
        return true;
    }

    @Override
    public void processFlush() throws CacheException {
    }
}
