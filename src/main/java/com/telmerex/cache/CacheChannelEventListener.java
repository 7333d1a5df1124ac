package com.telmerex.cache;

/**
 * Receives what a CacheChannelConnector gets from the cache channel service.
 */
public interface CacheChannelEventListener {

    /**
     * The service does not relay an event back to the VM that sent it.
     */
    void handleRemoteEvent(CacheEvent event);

    void handleDisconnect();

    void handleConnect();
}
