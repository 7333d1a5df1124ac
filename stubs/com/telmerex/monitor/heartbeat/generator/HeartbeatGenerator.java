/*
 * Stand-in for the heartbeat generator of the monitoring agent, which is not part of this project:
 * it records the heartbeat deadline of each calling thread, and forgets it when the thread terminates.
 */
package com.telmerex.monitor.heartbeat.generator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HeartbeatGenerator {

    private static final Map<Thread, Long> deadlines = new ConcurrentHashMap<Thread, Long>();

    private HeartbeatGenerator() {
    }

    /**
     * The calling thread promises its next heartbeat within timeoutSeconds.
     */
    public static void registerThreadHeartbeat(int timeoutSeconds) {
        deadlines.put(Thread.currentThread(), System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    public static void registerThreadTerminating() {
        deadlines.remove(Thread.currentThread());
    }
}
