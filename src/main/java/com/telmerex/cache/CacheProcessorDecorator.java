package com.telmerex.cache;

/**
 * Abstract class to encapsulate all cache logic
 */
public abstract class CacheProcessorDecorator implements CacheProcessor {

    /**
     * Instance of the decorated cache implementation.
     */
    protected CacheProcessor cache;
    /**
     * The region from which the current Decorator should act.
     */
    protected Region region;

    /**
     * Constructs a new Decorator response upon an instance of a CacheProcessor
     * and an instance of a Region.
     * @param cache a CacheProcessor instance
     * @param region a Region for use
     */
    public CacheProcessorDecorator(CacheProcessor cache, Region region) {
        // cache is the next inner processor. Every method forwards unchanged, so subclasses
        // override only what they alter.
        this.cache = cache;
        this.region = region;
    }

    /**
     * Implementation of processPut delegating to the decorated processor
     * @param element CacheElement to operate on
     * @throws CacheException
     */
    @Override
    public void processPut(CacheElement element) throws CacheException {
        cache.processPut(element);
    }

    /**
     * Implementation of processGet delegating to the decorated processor
     * @param element CacheElement to operate on
     * @throws CacheException
     */
    @Override
    public void processGet(CacheElement element) throws CacheException {
        cache.processGet(element);
    }

    /**
     * Implementation of processRemove delegating to the decorated processor
     * @param element CacheElement to operate on
     * @return boolean
     * @throws CacheException
     */
    @Override
    public boolean processRemove(CacheElement element, boolean force) throws CacheException {
        // The inner result is passed through. For non-forced removes, the controller only removes
        // the element from the region when this is true.
        return cache.processRemove(element, force);
  }

    /**
     * Implementation of processFlush delegating to the decorated processor
     * @throws CacheException
     */
    @Override
    public void processFlush() throws CacheException {
        cache.processFlush();
    }
}
