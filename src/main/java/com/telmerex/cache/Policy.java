package com.telmerex.cache;

/**
 * Base class of the caching policies; CacheFactory builds the configured policy through the (Region) constructor.
 */
public abstract class Policy implements CacheProcessor {

    /**
     * The region this policy acts for.
     */
    protected Region region;

    /**
     * Subclasses must keep a public constructor taking only the Region, or CacheFactory cannot
     * build them.
     */
    public Policy(Region region) {
        this.region = region;
    }
}
