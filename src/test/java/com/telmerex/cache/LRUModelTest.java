/*
 * Updates an LRUModel's element list and its counters separately. validateCacheSize is expected to
 * hold only while the count and byte counters match the listed elements: it holds after both
 * updates, fails once the byte counter drops by one, and after a removal fails until both counters
 * are lowered.
 */
package com.telmerex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LRUModelTest {

    @Test
    public void validateCacheSizeComparesTheCountersWithTheElements() {
        LRUModel model = new LRUModel(10, 0);
        CacheElement a = new CacheElement("a", "A");
        CacheElement b = new CacheElement("b", "BB");
        model.addCacheElement(a);
        model.addCacheElement(b);
        model.incrementSize(2);
        model.incrementMemSize(a.getObjectSize() + b.getObjectSize());
        assertEquals(2, model.getSize());
        assertTrue(model.validateCacheSize());

        model.decrementMemSize(1);
        assertFalse(model.validateCacheSize());
        // changeMemSize(1, true) adds the byte back, so the counter again equals the sizes of a
        // and b before the removal is checked.
        model.changeMemSize(1, true);

        assertTrue(model.removeCacheElement(a));
        assertFalse(model.validateCacheSize());
        model.decrementSize(1);
        model.decrementMemSize(a.getObjectSize());
        assertTrue(model.validateCacheSize());
    }
}
