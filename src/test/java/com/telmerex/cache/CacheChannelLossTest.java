/*
 * Starts a cache channel service on a free local port and connects caches to it. It then unexports
 * the newest service object so that the service is lost, and waits until the channel reports it
 * invalid. One test expects a factory configured with FlushCacheDuringDisconnectInterval to have
 * dropped what it held. The other builds a channel by hand with 0 as the last argument and expects
 * a put made after the loss not to be kept.
 */
package com.telmerex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.rmi.server.UnicastRemoteObject;
import java.util.List;

import org.junit.Test;

/**
 * What the caches do while the cache channel service is lost.
 */
public class CacheChannelLossTest {

    private static int startService() throws Exception {
        int port = TestConfig.freePort();
        CacheChannelService.main(new String[] { "localhost:" + port });
        return port;
    }

    private static void loseService() throws Exception {
        List<CacheChannelService> services = CacheChannelService.getInstances();
        // The last entry of getInstances is taken to be the service startService just created.
        // Unexporting with force set to true cuts it off even while calls are in progress.
        UnicastRemoteObject.unexportObject(services.get(services.size() - 1), true);
    }

    @Test
    public void lostServiceFlushesTheCachesWithAFlushInterval() throws Exception {
        CacheFactory factory = CacheFactory.getInstance();
        factory.configure(TestConfig.remoteConfig(startService(), "FlushCacheDuringDisconnectInterval=\"1000\""));
        Cache cache = factory.getCache("/pages");
        cache.put("home", "Home");
        loseService();
        TestConfig.await(() -> !factory.getEventChannel().isServiceValid());
        assertNull(cache.get("home"));
    }

    @Test
    public void lostServiceRefusesPutsWithoutAFlushInterval() throws Exception {
        CacheChannel channel = new CacheChannel(new RMICacheChannelConnector("localhost", startService(), null), 16, 200, 0);
        Cache cache = new BroadcastCache(CacheFactory.getInstance().getRegionRegistry().getRegion("/drafts").getController(), channel);
        cache.put("a", "A");
        assertEquals("A", cache.get("a"));
        loseService();
        TestConfig.await(() -> !channel.isServiceValid());
        cache.put("b", "B");
        assertNull(cache.get("b"));
    }
}
