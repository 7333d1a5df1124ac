/*
 * Configures the shared factory with an LRUPolicy and checks eviction by element count, by a
 * region's own count and by bytes. A policy built directly checks that a flush leaves no element
 * listed. Several bad sizes must make configure fail.
 */
package com.telmerex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.telmerex.configuration.ConfigurationException;

import org.junit.After;
import org.junit.Test;

public class LRUPolicyTest {

    private final CacheFactory factory = CacheFactory.getInstance();

    private void configure(String params) throws Exception {
        factory.configure(TestConfig.parse("<ObjectCache><Policy Class=\"com.telmerex.cache.LRUPolicy\">" + params
                + "</Policy><Features/></ObjectCache>"));
    }

    /**
     * Empties the LRU lists, which outlive a configuration.
     */
    @After
    public void flush() {
        factory.flushAllCaches();
    }

    @Test
    public void sizeEvictsTheLeastRecentlyUsed() throws Exception {
        configure("<Param Name=\"Size\" Value=\"3\"/>");
        Cache cache = factory.getCache("/pages");
        cache.put("a", "A");
        cache.put("b", "B");
        cache.put("c", "C");
        // Reading a makes it the most recent, so with a list of 3 the put of d evicts b, the least
        // recently used, and keeps a.
        cache.get("a");
        cache.put("d", "D");
        assertNull(cache.get("b"));
        assertEquals("A", cache.get("a"));
        assertEquals("C", cache.get("c"));
        assertEquals("D", cache.get("d"));
    }

    @Test
    public void regionSizeGivesTheRegionAListOfItsOwn() throws Exception {
        // RegionSize:small gives /small a list of 2 of its own. The put of s3 evicts s1, while o
        // stays in /other, which uses the list of 100.
        configure("<Param Name=\"Size\" Value=\"100\"/><Param Name=\"RegionSize:small\" Value=\"2\"/>");
        Cache other = factory.getCache("/other");
        Cache small = factory.getCache("/small");
        other.put("o", "O");
        small.put("s1", "S1");
        small.put("s2", "S2");
        small.put("s3", "S3");
        assertNull(small.get("s1"));
        assertEquals("S2", small.get("s2"));
        assertEquals("S3", small.get("s3"));
        assertEquals("O", other.get("o"));
    }

    @Test
    public void memSizeEvictsByBytesAndRefusesLargeObjects() throws Exception {
        // The assertions below hold with 1k read as 1024 bytes.
        configure("<Param Name=\"MemSize\" Value=\"1k\"/>");
        Cache cache = factory.getCache("/pages");
        // 74 bytes for the element, an Integer key of 4 bytes and 12 characters of 2 bytes: 102 bytes,
        // so 10 fit in 1024
        String value = "x".repeat(12);
        // Eleven puts of 102 bytes would make 1122 bytes, over 1024, so key 0, the oldest, is
        // evicted and keys 1 to 10, 1020 bytes, remain.
        for (int i = 0; i <= 10; i++) {
            cache.put(i, value);
        }
        assertNull(cache.get(0));
        assertNotNull(cache.get(1));
        assertNotNull(cache.get(10));
        // 104 bytes is more than a tenth of 1024
        cache.put(11, "x".repeat(13));
        // The refused element is not stored and evicts nothing, so key 1, now the oldest, is still
        // present.
        assertNull(cache.get(11));
        assertNotNull(cache.get(1));
    }

    @Test
    public void flushUnlinksTheListedElements() throws Exception {
        // Built outside the factory and configured with RegionSize for "flushed", the path without
        // its slash. The final total equals b's size only if the flush emptied both the list and
        // its byte count, so that the forced removal of a finds nothing and the second put of b is
        // counted once.
        LRUPolicy policy = new LRUPolicy(factory.getRegionRegistry().getRegion("/flushed"));
        policy.configure(TestConfig.parse("<Policy><Param Name=\"RegionSize:flushed\" Value=\"2\"/></Policy>"));
        CacheElement a = new CacheElement("a", "A");
        CacheElement b = new CacheElement("b", "B");
        policy.processPut(a);
        policy.processPut(b);
        policy.processFlush();
        policy.processRemove(a, true);
        policy.processPut(b);
        assertEquals(b.getObjectSize(), policy.getMemSize());
    }

    @Test
    public void invalidSizesAreConfigurationErrors() throws Exception {
        Region region = factory.getRegionRegistry().getRegion("/bad");
        // configure must reject each of these: a MemSize of 512, a MemSize of 10gb, and a Size
        // that is not a number.
        for (String param : new String[] { "<Param Name=\"MemSize\" Value=\"512\"/>",
                "<Param Name=\"MemSize\" Value=\"10gb\"/>", "<Param Name=\"Size\" Value=\"ten\"/>" }) {
            try {
                new LRUPolicy(region).configure(TestConfig.parse("<Policy>" + param + "</Policy>"));
                fail("accepted " + param);
            } catch (ConfigurationException expected) {
            }
        }
    }
}
