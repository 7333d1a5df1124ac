/*
 * Expects a region from the factory to support put, get, remove and flush even before any
 * configure call.
 */
package com.telmerex.cache;

import org.junit.Test;

public class EmptyPolicyTest {

    @Test
    public void regionWorksBeforeAnyConfiguration() {
        TestConfig.exerciseRegion(CacheFactory.getInstance().getCache("/pages"));
    }
}
