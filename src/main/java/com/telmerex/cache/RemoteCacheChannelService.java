package com.telmerex.cache;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the cache channel service.
 */
public interface RemoteCacheChannelService extends Remote {

    void addListener(RemoteCacheListener listener) throws RemoteException;

    /**
     * Relay the event to every listener but the one with the given GUID.
     */
    void broadcastEvent(String guid, CacheEvent event) throws RemoteException;

    /**
     * Like every call here, this fails with RemoteException when the service cannot be reached.
     */
    boolean isAlive(String guid) throws RemoteException;
}
