package com.telmerex.cache;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Callback through which the cache channel service delivers events to a VM.
 */
public interface RemoteCacheListener extends Remote {

    /**
     * The service compares this GUID with the sender's so it does not return an event to it.
     */
    String getGUID() throws RemoteException;

    void handleEvent(CacheEvent event) throws RemoteException;
}
