/*
 * Starts one service for the whole class and configures this JVM's factory against it. A second
 * connector stands in for another member and records every event it receives in a shared list. The
 * first test expects a local remove and flush on a BroadcastCache to reach that member, as type 1
 * with the key and as type 0 with a null key. The second test sends events from the other member
 * and expects them to invalidate the local cache without being sent back to that member.
 */
package com.telmerex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The factory of this JVM and a connector standing for another JVM, both on a service started as the program.
 */
public class CacheChannelServiceTest {

    /**
     * A CopyOnWriteArrayList is used because the listener adds events on a remote-call thread
     * while the test thread iterates. Iteration works on a snapshot and never throws
     * ConcurrentModificationException.
     */
    private static final List<CacheEvent> received = new CopyOnWriteArrayList<CacheEvent>();
    private static RMICacheChannelConnector otherMember;

    @BeforeClass
    public static void startService() throws Exception {
        int port = TestConfig.freePort();
        CacheChannelService.main(new String[] { "localhost:" + port });
        CacheFactory.getInstance().configure(TestConfig.remoteConfig(port, ""));
        otherMember = new RMICacheChannelConnector("localhost", port, null);
        otherMember.setListener(new CacheChannelEventListener() {
            @Override
            public void handleRemoteEvent(CacheEvent event) {
                received.add(event);
            }

            @Override
            public void handleDisconnect() {
            }

            @Override
            public void handleConnect() {
            }
        });
        // validate comes last, after the listener is set, since it connects when there is no
        // connection.
        otherMember.validate();
    }

    /**
     * Returns the first recorded event with this region path and type, or null. The list also
     * holds events from other regions and tests, so both fields must match.
     */
    private static CacheEvent receivedFor(String regionPath, int type) {
        for (CacheEvent event : received) {
            if (event.getRegionPath().equals(regionPath) && event.getType() == type) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void removeAndFlushReachTheOtherMember() throws Exception {
        Cache cache = CacheFactory.getInstance().getCache("/pages");
        assertTrue(cache instanceof BroadcastCache);
        cache.put("home", "Home");
        cache.remove("home");
        cache.flush();
        TestConfig.await(() -> receivedFor("/pages", 1) != null && receivedFor("/pages", 0) != null);
        assertEquals("home", receivedFor("/pages", 1).getKey());
        assertNull(receivedFor("/pages", 0).getKey());
    }

    @Test
    public void eventsOfTheOtherMemberApplyHereAndDoNotComeBack() throws Exception {
        Cache cache = CacheFactory.getInstance().getCache("/news");
        cache.put("a", "A");
        cache.put("b", "B");
        otherMember.broadcastEvent(new CacheEvent("/news", "a", 1));
        TestConfig.await(() -> cache.get("a") == null);
        assertEquals("B", cache.get("b"));
        otherMember.broadcastEvent(new CacheEvent("/news", null, 0));
        TestConfig.await(() -> cache.get("b") == null);
        // Absence cannot be awaited, so the sleep gives any echoed event time to arrive. After it,
        // no recorded event may name /news.
        Thread.sleep(300);
        for (CacheEvent event : received) {
            assertFalse(event.toString(), event.getRegionPath().equals("/news"));
        }
    }
}
