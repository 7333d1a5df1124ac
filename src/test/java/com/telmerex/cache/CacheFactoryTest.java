/*
 * Configures the shared factory with the README configuration and expects it to be enabled, its
 * cache not to be a BroadcastCache, and basic region operations to work. A configuration without a
 * Policy element must be rejected with a ConfigurationException.
 */
package com.telmerex.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telmerex.configuration.ConfigurationException;

import org.junit.Test;

public class CacheFactoryTest {

    @Test
    public void regionWorksUnderTheReadmeConfiguration() throws Exception {
        CacheFactory factory = CacheFactory.getInstance();
        factory.configure(TestConfig.parse(TestConfig.README_CONFIG));
        assertTrue(factory.isEnabled());
        assertFalse(factory.getCache("/pages") instanceof BroadcastCache);
        TestConfig.exerciseRegion(factory.getCache("/pages"));
    }

    @Test
    public void configurationWithoutPolicyIsRejected() throws Exception {
        try {
            CacheFactory.getInstance().configure(TestConfig.parse("<ObjectCache><Features/></ObjectCache>"));
            fail("configured without a policy");
        } catch (ConfigurationException expected) {
        }
    }
}
