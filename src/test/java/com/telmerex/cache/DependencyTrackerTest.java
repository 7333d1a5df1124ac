/*
 * Configures an LRU policy with the DependencyTracker feature and checks that removals propagate.
 * Removing a key must remove every key registered on it in any region, and removing from a region
 * must flush the regions that depend on the whole region. The last test uses a list of one to
 * check that a dependency is kept after the key it is on has been evicted.
 */
package com.telmerex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DependencyTrackerTest {

    private final CacheFactory factory = CacheFactory.getInstance();

    /**
     * No RegionSize param is given, so in these tests the regions share one list of this size; the
     * eviction test relies on this, since a put in /shop evicts from /stock.
     */
    private void configure(int size) throws Exception {
        factory.configure(TestConfig.parse("<ObjectCache><Policy Class=\"com.telmerex.cache.LRUPolicy\">"
                + "<Param Name=\"Size\" Value=\"" + size + "\"/></Policy>"
                + "<Features><Feature Class=\"com.telmerex.cache.DependencyTracker\"/></Features></ObjectCache>"));
    }

    @Test
    public void removingAKeyRemovesTheKeysThatDependOnIt() throws Exception {
        configure(100);
        Cache products = factory.getCache("/products");
        Cache pages = factory.getCache("/pages");
        products.put("p1", "Product");
        pages.put("page1", "Page");
        pages.put("page2", "Other page");
        pages.addDependency("page1", "/products", "p1");
        products.remove("p1");
        assertNull(pages.get("page1"));
        assertEquals("Other page", pages.get("page2"));
    }

    @Test
    public void eachDependentKeyIsRemovedThoughKeysShareAHashOrAName() throws Exception {
        configure(100);
        Cache pages = factory.getCache("/pages");
        Cache mobile = factory.getCache("/mobile");
        factory.getCache("/products").put("p2", "Product");
        // "Aa" and "BB" have the same hash code
        for (String key : new String[] { "Aa", "BB" }) {
            // Both keys depend on p2 and both must be gone afterwards, so registering BB must not
            // replace Aa despite their equal hash codes. The Aa in /mobile checks the same thing
            // for an equal key in another region.
            pages.put(key, "Page");
            pages.addDependency(key, "/products", "p2");
        }
        mobile.put("Aa", "Mobile page");
        mobile.addDependency("Aa", "/products", "p2");
        factory.getCache("/products").remove("p2");
        assertNull(pages.get("Aa"));
        assertNull(pages.get("BB"));
        assertNull(mobile.get("Aa"));
    }

    @Test
    public void removingFromARegionFlushesTheRegionsThatDependOnIt() throws Exception {
        configure(100);
        Cache lists = factory.getCache("/lists");
        // The region dependency is registered before anything is put, and the removed key a1 was
        // never stored. The test still expects /lists to be flushed.
        lists.addDependency("/articles");
        lists.put("l1", "List");
        factory.getCache("/articles").remove("a1");
        assertNull(lists.get("l1"));
    }

    @Test
    public void evictionKeepsTheDependenciesOfAnElement() throws Exception {
        configure(1);
        Cache products = factory.getCache("/stock");
        Cache pages = factory.getCache("/shop");
        products.put("p1", "Product");
        pages.addDependency("page1", "/stock", "p1");
        // evicts p1 from the list of one
        pages.put("page1", "Page");
        // p1 must already be gone through eviction, so the remove on the next line acts on an
        // absent key and must still remove page1.
        assertNull(products.get("p1"));
        products.remove("p1");
        assertNull(pages.get("page1"));
    }
}
