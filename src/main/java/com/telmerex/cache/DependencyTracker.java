package com.telmerex.cache;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller to manage inter-region cache dependencies. 
 */
public class DependencyTracker extends CacheProcessorDecorator {

    private static Logger log = LoggerFactory.getLogger(DependencyTracker.class);

    /**
     * Constructor to instantiate a dependency tracker
     * @param cache Cache container instance
     * @param region Region instance
     */
    public DependencyTracker(CacheProcessor cache, Region region) {
        super(cache, region);
        if (log.isDebugEnabled()) {
            log.debug("Creating a dependency tracker for region " + region);
        }
    }

    /**
     * Performs a put on the specified CacheElement
     * @param element CacheElement to operate on
     * @throws CacheException
     */
    @Override
    public void processPut(CacheElement element) throws CacheException {
        cache.processPut(element);
    }

    /**
     * Performs a remove on a specified CacheElement. When forced, dependent regions are flushed
     * and dependent objects removed; otherwise the element may only be removed when nothing refers to it.
     * @param element CacheElement
     * @return boolean
     * @throws CacheException
     */
    @Override
    public boolean processRemove(CacheElement element, boolean force) throws CacheException {
        // In a forced remove, all dependent regions are flushed first, then the element's
        // dependents are removed, and only then is the inner processor called. This also applies
        // when the element is null.
        if(force) {
            this.flushDependentRegions(region);
            this.removeDependentObjects(element);
            return cache.processRemove( element, force);
        } else {
            // The inner processor's answer is ignored here. Removal is allowed only when nothing
            // refers to the element, and always when the element is null.
            cache.processRemove(element, force);
            if (element != null) {
                return !element.hasReferences();
            }
        }
        return true;
    }

    /**
     * Reverse walk through all subtrees and flush all to minimize modification per region
     * @param currentRegion Region to dive into and flush dependents.
     */
    private void flushDependentRegions(Region currentRegion){
        try{
            Iterator iterator = currentRegion.getReferences();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Region nextRegion = (Region) iterator.next();
                    // The recursion happens before the flush, so the deepest dependent regions are
                    // flushed first.
                    flushDependentRegions(nextRegion);
                    nextRegion.flush();
                }
            }
        } catch (CacheException e) {
            log.warn("Could not flush referred region " + currentRegion.getName(), e);
        }
    }

    /**
     * Method for removing dependent element
     * @param currentElement CacheElement to remove dependents from
     */
    private void removeDependentObjects(CacheElement currentElement) {
        if (currentElement != null) {
            Iterator iterator = currentElement.getReferences();
            if (iterator != null) {
                // The iterator is a copy, so clearing first does not affect it. Clearing first
                // also stops a dependent that refers back from reaching these references again.
                currentElement.clearReferences();
                while (iterator.hasNext()) {
                    CacheElement.Reference reference = (CacheElement.Reference) iterator.next();
                    if (reference != null) {
                        CacheController nextController = reference.region.getController();
                        // Removing through the controller makes each dependent's own dependents
                        // cascade too.
                        nextController.remove(reference.key);
                    }
                }
            }
        }
    }
}
