/*
 * Connects a local cache channel to a remote cache channel service over RMI: it looks the service
 * up by name, registers itself as a remote listener, sends local events with broadcastEvent tagged
 * by its guid, and hands remote events to a local CacheChannelEventListener. The connection is
 * opened lazily; the volatile service field is null while disconnected, and any RemoteException or
 * failed liveness check resets it to null and reports handleDisconnect, so the next broadcastEvent
 * or validate reconnects. Host, port and instance must be set by configure or the three-argument
 * constructor before the first connect. Once close is called the instance stays closed.
 */
package com.telmerex.cache;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.jni.ServiceHandler;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UID;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a RMI based connector to the cache channel service. Allows for interaction between a local cache channel
 * and a remote RMI cache channel instance.
 */
public class RMICacheChannelConnector extends UnicastRemoteObject implements RemoteCacheListener, Serializable,
        CacheChannelConnector {
    private static Logger log = LoggerFactory.getLogger(RMICacheChannelConnector.class);

    /**
     * Transient so it is not serialized with the connector; volatile so a reset to null on one
     * thread is seen by the next caller on another.
     */
    transient volatile RemoteCacheChannelService service = null;
    /**
     * Never reset, so a closed connector stays closed. It is volatile because remote callbacks
     * read it on other threads.
     */
    private volatile boolean isClosed = false;
    /**
     * Configuration attribute names read by configure; the defaults below apply when an attribute
     * is absent.
     */
    protected static final String CONFIG_HOST = "Host";
    protected static final String CONFIG_PORT = "Port";
    protected static final String CONFIG_INSTANCE = "InstanceIdentifier";
    protected static final String DEFAULT_RMI_HOST = "127.0.0.1";
    protected static final int DEFAULT_RMI_PORT = 1099;
    private String RMIInstanceIdentifier = null;
    private String RMIHost = DEFAULT_RMI_HOST;
    private int RMIPort = DEFAULT_RMI_PORT;

    // globally unique ID
    private String guid = generateGUID();

    /**
     * Shared do-nothing listener, used so the listener field is never null and every notification
     * can be called without a null check.
     */
    private static CacheChannelEventListener emptyListener = new CacheChannelEventListener() {
        @Override
        public void handleRemoteEvent(CacheEvent event) {
            // NOOP
        }

        @Override
        public void handleDisconnect() {
            // NOOP
        }

        @Override
        public void handleConnect() {
            // NOOP
        }
    };

    private CacheChannelEventListener listener = emptyListener;

    /**
     * Constructor to be used with configuration
     * 
     * @throws RemoteException
     */
    public RMICacheChannelConnector() throws RemoteException {
        // NO OP
    }

    /**
     * Constructor that can be used in the case where we want the cache service to handle the configuration of the
     * connector.
     * 
     * @param RMIHost
     * @param RMIPort
     * @param RMIInstanceIdentifier
     * @throws RemoteException
     */
    public RMICacheChannelConnector(String RMIHost, int RMIPort, String RMIInstanceIdentifier) throws RemoteException {
        // Host, port and instance are set here or by configure; without either the defaults are
        // used.
        init(RMIHost, RMIPort, RMIInstanceIdentifier);
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        // The instance identifier falls back to the value ServiceHandler derives from the same
        // configuration.
        init(configuration.getAttribute(CONFIG_HOST, DEFAULT_RMI_HOST),
                configuration.getAttributeAsInt(CONFIG_PORT, DEFAULT_RMI_PORT),
                configuration.getAttribute(CONFIG_INSTANCE, ServiceHandler.getInstanceIdentifier(configuration)));
    }

    private void init(String RMIHost, int RMIPort, String RMIInstanceIdentifier) {
        this.RMIHost = RMIHost;
        this.RMIPort = RMIPort;

        // An empty identifier is stored as null, so connectService adds no suffix; a null argument
        // also ends up stored as null.
        if (!"".equals(RMIInstanceIdentifier)) {
            this.RMIInstanceIdentifier = RMIInstanceIdentifier;
        }
        else {
            this.RMIInstanceIdentifier = null;
        }

        log.debug("RMIConnector Host " + RMIHost + " Port " + RMIPort + " (InstanceID:" + this.RMIInstanceIdentifier + ")");
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.cache.CacheChannelConnector#broadcastEvent(com.telmerex.cache.CacheEvent)
     */
    public void broadcastEvent(CacheEvent event) throws CacheException {
        verifyOpenState();

        // Reads the volatile field once into a local, so a concurrent reset to null cannot slip in
        // between the null check and the remote call.
        RemoteCacheChannelService current = service;
        if (current == null) {
            // Throws CacheException if the lookup fails, so no broadcast is attempted without a
            // service.
            current = connectService();
        }
        try {
            log.debug("Starting broadcasting event for key: " + event.getKey());
            current.broadcastEvent(guid, event);
            log.debug("Broadcasting event finished for key: " + event.getKey());
        }
        catch (RemoteException e) {
            // Make sure we reconnect on next call
            service = null;
            // The listener is told before the exception propagates, so it learns of the lost link
            // even if the caller swallows the error.
            listener.handleDisconnect();
            throw new CacheException("Unable to broadcast event", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.cache.CacheChannelConnector#setListener(com.telmerex.cache.CacheChannelEventListener)
     */
    public void setListener(CacheChannelEventListener listener) {
        // Passing null restores the no-op listener rather than storing null.
        this.listener = (listener != null) ? listener : emptyListener;
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.cache.CacheChannelConnector#validate()
     */
    public void validate() throws CacheException {
        verifyOpenState();

        RemoteCacheChannelService current = service;
        if (current != null) {
            try {
                // A false answer means the service no longer recognises this guid, which is
                // treated the same as a lost connection.
                if (!current.isAlive(guid)) {
                    log.error("Client no longer valid according to service, will attempt to reconnect");
                    service = null;
                    listener.handleDisconnect();
                }
            }
            catch (RemoteException e) {
                log.error("RMI Cache channel connector lost connection, will attempt to reconnect", e);
                service = null;
                listener.handleDisconnect();
            }
        }
        // Reads the field again, so this reconnects both when there was no service and when the
        // checks above just reset it.
        if (service == null) {
            connectService();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.cache.RemoteCacheListener#handleEvent(com.telmerex.cache.CacheEvent)
     */
    public void handleEvent(CacheEvent event) throws RemoteException {
        // After close, incoming remote events are dropped without error instead of reaching the
        // listener.
        if (!isClosed) {
            listener.handleRemoteEvent(event);
        }
    }

    private RemoteCacheChannelService connectService() throws CacheException {
        String serviceName = "//" + RMIHost + ":" + RMIPort + "/" + "CacheChannelService";

        if (RMIInstanceIdentifier != null) {
            serviceName = serviceName + "_" + RMIInstanceIdentifier;
        }

        log.debug("Attempting to look up cache channel service on " + serviceName);

        try {
            // Cleared first so a failed lookup leaves no stale service behind.
            service = null;
            RemoteCacheChannelService newService = (RemoteCacheChannelService) Naming.lookup(serviceName);
            newService.addListener(this);
            // Published only after addListener succeeds, so no thread sees a service that has not
            // registered this connector.
            service = newService;
            log.debug("Successfully set cache channel service");
            // Called only on success; each failure path below throws CacheException instead.
            listener.handleConnect();
            return newService;
        }
        catch (NotBoundException e) {
            throw new CacheException("The remote CacheChannelService [" + service + "] was not bound to " + serviceName, e);
        }
        catch (MalformedURLException e) {
            throw new CacheException("Check configuration for the CacheChannelService [" + service + "] on " + serviceName, e);
        }
        catch (RemoteException e) {
            throw new CacheException("Could not get a connection with the CacheChannelService[" + service + "] on " + serviceName, e);
        }
    }

    private void verifyOpenState() {
        if (isClosed) {
            throw new IllegalStateException("Method was called on closed instance");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.cache.CacheChannelConnector#close()
     */
    public void close() {
        // Set before disconnecting so callbacks arriving during close are already ignored and
        // later calls fail in verifyOpenState.
        isClosed = true;

        // handleDisconnect is reported only if a service was connected, so closing an unconnected
        // connector notifies nothing.
        if (service != null) {
            listener.handleDisconnect();
            service = null;
        }
        // Forced unexport stops this object from taking remote calls even if some are in progress;
        // NoSuchObjectException means it was never exported or was already unexported.
        try {
            // The service drops the listener once it can no longer reach it.
            UnicastRemoteObject.unexportObject(this, true);
        }
        catch (NoSuchObjectException e) {
            // Not exported
        }
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.cache.RemoteCacheListener#getGUID()
     */
    public String getGUID() throws RemoteException {
        return guid;
    }

    /**
     * Generates a UID from a local UID and the local network address
     */
    private static String generateGUID() {
        // The UID is unique only within this host, so the network part below is added to tell
        // hosts apart.
        String localUID = new UID().toString();

        String networkUID = null;
        try {
            InetAddress inetaddress = InetAddress.getLocalHost();
            byte[] ipbytes = inetaddress.getAddress();
            networkUID = Integer.toHexString(ipbytes[ipbytes.length - 4]) + Integer.toHexString(ipbytes[ipbytes.length - 3])
                    + Integer.toHexString(ipbytes[ipbytes.length - 2]) + Integer.toHexString(ipbytes[ipbytes.length - 1]);
        }
        catch (UnknownHostException e) {
            // Use some default ID so at least we have something
            networkUID = "CE00007F";
        }

        return localUID + networkUID;
    }
}
