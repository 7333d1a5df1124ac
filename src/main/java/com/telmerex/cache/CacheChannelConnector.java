package com.telmerex.cache;

import com.telmerex.configuration.Configurable;

/**
 * Connection of a CacheChannel to the service that relays its events to other VMs.
 */
public interface CacheChannelConnector extends Configurable {

    /**
     * The listener receives remote events and connection changes.
     */
    void setListener(CacheChannelEventListener listener);

    /**
     * Check the connection, connecting when there is none.
     */
    void validate() throws CacheException;

    /**
     * Fails with CacheException when the event cannot be delivered.
     */
    void broadcastEvent(CacheEvent event) throws CacheException;

    void close();
}
