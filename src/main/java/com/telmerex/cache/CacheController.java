package com.telmerex.cache;

import java.io.Serializable;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic cache controller controlling the region accesses to get and put items.
 */
public class CacheController implements Cache {

    private static Logger log = LoggerFactory.getLogger(CacheController.class);
    private CacheProcessor cacheProcessor;
    private Region region;

    /**
     * Instantiate a cache controller linked to a region.
     * @param region
     */
    public CacheController(Region region) {
        // The processor chain is built here from the current factory configuration, the same way a
        // later reconfigure rebuilds it.
        reconfigure(region);
    }

    /**
     * Put an item into the cache
     * @param key Key to store the object under
     * @param value Object to store
     */
    @Override
    public void put(Serializable key, Object value) {
        // The element is stored in the region before the processor sees it. If processPut fails,
        // the element stays in the region and only a warning is logged.
        CacheElement element = region.putOrUpdate(key, value);
        try {
            cacheProcessor.processPut(element);
        } catch (CacheException e) {
            log.warn("Could not insert " + key + " into cache " + cacheProcessor, e);
        }
    }

    /**
     * Get access to an item in the cache
     * @param key Key of the object to return
     * @return Object
     */
    @Override
    public Object get(Serializable key) {
        CacheElement element = getCacheElement(key);
        return element != null ? element.getValue() : null;
    }

    /**
     * Internal method to get the cache element
     * @param key
     * @return CacheElement
     */
    @Override
    public CacheElement getCacheElement(Serializable key) {
        CacheElement element = null;
        try {
            element = region.get(key);
            // A miss returns before the processor is called, so processGet only ever receives
            // elements that exist.
            if(element == null){
                return null;
            }
            cacheProcessor.processGet(element);
            return element;
        } catch (CacheException e) {
            log.warn("Could not retrieve " + key + " from cache " + cacheProcessor, e);
            return null;
        }
    }

    /**
     * Removes an item from the cache
     * @param key of the object to remove
     */
    @Override
    public void remove(Serializable key) {
        CacheElement element = region.get(key);
        try {
            // This is a forced remove and runs even when the element is null, so dependency
            // handling still happens for absent keys. The processor's answer is ignored here.
            cacheProcessor.processRemove(element, true);
            if (element != null) {
                region.remove(element.getKey());
            }
        } catch (CacheException e) {
            log.warn("Could not remove element " + key, e);
        }
    }

    /**
     * Remove the passed element from the region if the cache processor allows it.
     * @param element CacheElement to remove
     */
    public void removeInternal(CacheElement element) {
        try {
            // This is a non-forced remove: the processor decides. Behind a DependencyTracker, an
            // element that still has references is kept.
            if (cacheProcessor.processRemove(element, false)) {
                region.remove(element.getKey());
            }
        } catch (CacheException e) {
            log.warn("Could not remove element " + element.getKey(), e);
        }
    }

    /**
     * Flush all items from the cache
     */
    @Override
    public void flush() {
        Set keys = region.getKeys();
        // The loop runs over an array snapshot of the keys, so remove() changing the region cannot
        // disturb it. Each key goes through the forced remove path, dependencies included.
        Object[] keyArray = keys.toArray();
        for (int i = 0; i < keyArray.length; i++) {
            remove((Serializable) keyArray[i]);
        }
    }

    /**
     * Get the region of the cachecontroller
     * @return Region
     */
    Region getRegion() {
        return region;
    }

    /**
     * Configure the CacheController to make sure an object is flushed
     * when another object in a different region is destroyed. Used for
     * keeping registries of objects for which items need to be flushed.
     * @param dependentKey key of the object being used by the other one
     * @param regionPath path to a region to which the flush needs to be propagated
     * @param dependsOnKey key of the object that is described by the region
     */
    @Override
    public void addDependency(Serializable dependentKey, String regionPath, Serializable dependsOnKey) {
        CacheElement slave = region.ensureElement(dependentKey);

        // This is the same registry that CacheFactory hands out, because the factory stores
        // RegionRegistry.getInstance().
        Region dependsOnRegion = RegionRegistry.getInstance().getRegion(regionPath);
        CacheElement element = dependsOnRegion.get(dependsOnKey);
        if (log.isDebugEnabled()) {
            log.debug("Adding a dependency from Object [" + dependsOnKey + "] in Region ["
                    + dependsOnRegion + "] to Object [" + dependentKey + "] in Region [" + region + "]");
        }
        if (element != null) {
            element.addReference(slave, region, dependentKey);
        } else {
            // When the depended-on object is not cached, a null-valued placeholder is stored under
            // its key so the reference is kept. A later forced remove of that key still reaches
            // the dependents.
            CacheElement newElement = new CacheElement(dependsOnKey, null);
            newElement.setPlaceHolder(true);
            newElement.addReference(slave, region, dependentKey);
            dependsOnRegion.put(dependsOnKey, newElement);
        }
    }

    /**
     * Configure this region to make sure it will be totally flushed when the
     * specified region is flushed or destroyed.
     *
     * @param regionPath Path for the region which this belongs to
     */
    @Override
    public void addDependency(String regionPath) {
        Region dependsOnRegion = CacheFactory.getInstance().getRegionRegistry().getRegion(regionPath);
        dependsOnRegion.addReference(region);
    }

    /**
     * Reconfigure the cache controller
     * @param region
     */
    void reconfigure(Region region) {
        this.region = region;
        // The old processor chain is replaced, not changed in place.
        cacheProcessor = CacheFactory.createCache(this.region);
    }
}
