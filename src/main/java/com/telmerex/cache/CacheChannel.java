/*
 * Keeps local caches consistent with other VMs by queueing outgoing invalidate and flush events
 * and delivering them through a pluggable connector on a daemon thread, while applying incoming
 * events directly to local region controllers. Producers such as BroadcastCache call
 * broadcastInvalidate or broadcastFlush, which append to a bounded list whose monitor is shared
 * with the EventThread that drains it. The connector reports state changes through handleConnect
 * and handleDisconnect, which flush all caches on each transition, and isCachingAllowed gates
 * local writes. init must run exactly once per instance, either from a public constructor or from
 * configure after the private constructor.
 */
package com.telmerex.cache;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.monitor.heartbeat.generator.HeartbeatGenerator;
import com.telmerex.util.LoggingThread;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remoting implementation of a CacheChannel that broadcasts cache events to
 * listeners. The class is optimized for reconnect and takes care of flushing
 * when needed. Provides caching policy options.
 * 
 */
public class CacheChannel extends UnicastRemoteObject implements Configurable, CacheChannelEventListener, RemoteCacheListener, Serializable
{
	private static Logger log = LoggerFactory.getLogger(CacheChannel.class);

	private transient CacheChannelConnector connector;

	private static final String CONFIG_QUEUE_SIZE = "Queuesize";
	private static final String CONFIG_SERVICE_MONITOR_INTERVAL = "ServiceMonitorInterval";
	private static final String CONFIG_FLUSH_CACHE_ON_DISCONNECT_INTERVAL = "FlushCacheDuringDisconnectInterval";
	private static final String CONFIG_SECTION_CONNECTOR = "Connector";
	private static final String CONFIG_SECTION_CONNECTOR_CLASS = "Class";

	protected static final int DEFAULT_QUEUE_SIZE = 128;
	protected static final int DEFAULT_SERVICE_MONITOR_INTERVAL = 60000;
	/**
	 * Meaning of flushCacheDuringDisconnectInterval: -1 keeps caching through a disconnect without
	 * flushing, 0 flushes on disconnect and disallows caching while disconnected, a positive value
	 * flushes on disconnect and again every that many ms while disconnected.
	 */
	protected static final int DEFAULT_FLUSH_CACHE_DURING_DISCONNECT_INTERVAL = -1;

	private int maxQueueSize = DEFAULT_QUEUE_SIZE;
	private int serviceMonitorInterval = DEFAULT_SERVICE_MONITOR_INTERVAL;
	int flushCacheDuringDisconnectInterval = DEFAULT_FLUSH_CACHE_DURING_DISCONNECT_INTERVAL;

	/**
	 * Starts at 0, so with a positive interval the first doIntervalFlush check during a disconnect
	 * flushes at once, because 0 plus the interval is already in the past.
	 */
	private long lastFlushTime = 0;

	/**
	 * Bounded by maxQueueSize, not by this initial capacity; its monitor is used both by producers
	 * waiting for a free slot and by the event thread waiting for work.
	 */
	private List<CacheEvent> eventQueue = new ArrayList<CacheEvent>(64);
	/**
	 * Decides what addEvent does on a full queue: block the producer while true, drop the oldest
	 * event while false.
	 */
	private boolean validConnector = false;
	/**
	 * Volatile because connector callbacks write it while the event thread and producers read it.
	 */
	private volatile boolean isConnected = false;

	// Constructors
	public CacheChannel(String RMIHost, int RMIPort, String RMIInstanceIdentifier, int eventQueueSize, int serviceMonitorInterval, int flushCacheDuringDisconnectInterval) throws CacheException,
			RemoteException
	{
		// The constructor chain ends here; shorter forms fill in port 1099, queue size 128,
		// monitor interval 60000 ms and flush interval -1.
		this(new RMICacheChannelConnector(RMIHost, RMIPort, RMIInstanceIdentifier), eventQueueSize, serviceMonitorInterval, flushCacheDuringDisconnectInterval);
	}

	public CacheChannel(String RMIHost, int RMIPort, String RMIInstanceIdentifier, int eventQueueSize, int serviceMonitorInterval) throws CacheException, RemoteException
	{
		this(RMIHost, RMIPort, RMIInstanceIdentifier, eventQueueSize, serviceMonitorInterval, DEFAULT_FLUSH_CACHE_DURING_DISCONNECT_INTERVAL);
	}

	public CacheChannel(String RMIHost, int RMIPort, int eventQueueSize, int serviceMonitorInterval) throws CacheException, RemoteException
	{
		this(RMIHost, RMIPort, null, eventQueueSize, serviceMonitorInterval);
	}

	public CacheChannel(String RMIHost, int RMIPort, int eventQueueSize) throws CacheException, RemoteException
	{
		this(RMIHost, RMIPort, eventQueueSize, DEFAULT_SERVICE_MONITOR_INTERVAL);
	}

	public CacheChannel(String RMIHost, int RMIPort) throws CacheException, RemoteException
	{
		this(RMIHost, RMIPort, DEFAULT_QUEUE_SIZE, DEFAULT_SERVICE_MONITOR_INTERVAL);
	}

	public CacheChannel(String RMIHost) throws CacheException, RemoteException
	{
		this(RMIHost, CacheChannelService.DEFAULT_RMI_PORT, DEFAULT_QUEUE_SIZE, DEFAULT_SERVICE_MONITOR_INTERVAL);
	}

	public CacheChannel() throws CacheException, RemoteException
	{
		this(CacheChannelService.DEFAULT_RMI_HOST, CacheChannelService.DEFAULT_RMI_PORT, DEFAULT_QUEUE_SIZE, DEFAULT_SERVICE_MONITOR_INTERVAL);
	}

	public CacheChannel(CacheChannelConnector cacheChannelConnector, int eventQueueSize, int serviceMonitorInterval, int flushCacheDuringDisconnectInterval) throws CacheException, RemoteException
	{
		init(cacheChannelConnector, eventQueueSize, serviceMonitorInterval, flushCacheDuringDisconnectInterval);
	}

	/**
	 * Does no initialisation at all; only createCacheChannel uses it and must follow it with
	 * configure, which calls init.
	 */
	private CacheChannel(boolean dummy) throws RemoteException
	{
	}

	public static CacheChannel createCacheChannel(Configuration configuration) throws ConfigurationException
	{
		try
		{
			// Constructing a UnicastRemoteObject exports it, which is where the RemoteException
			// wrapped below can come from.
			CacheChannel result = new CacheChannel(true);
			result.configure(configuration);
			return result;
		}
		catch (RemoteException ex) 
		{
			throw new ConfigurationException("Unable to construct CacheChannel", ex);
		}
	}

	/**
	 * Default configurator. Uses an optional section "Connector" to create a cacheChannelConnector of a given
	 * class name; without it an RMI connector is configured from this configuration.
	 * 
	 * @param configuration
	 * @throws ConfigurationException
	 */
	public void configure(Configuration configuration) throws ConfigurationException
	{
		CacheChannelConnector connector = null;
		// With a Connector section, its Class attribute names a class that needs a public
		// no-argument constructor, and the connector is configured from that subsection only;
		// otherwise an RMI connector reads the whole configuration.
		if (configuration.hasChild(CONFIG_SECTION_CONNECTOR))
		{
			Configuration connectorConfig = configuration.getChild(CONFIG_SECTION_CONNECTOR);
			String connectorClassName = connectorConfig.getAttribute(CONFIG_SECTION_CONNECTOR_CLASS);
			try 
			{
				connector = (CacheChannelConnector) Class.forName(connectorClassName).newInstance();
			} 
			catch (InstantiationException e) 
			{
				throw new ConfigurationException("Unable to create cachechannel connector from class name " + connectorClassName, e);
			} 
			catch (IllegalAccessException e) 
			{
				throw new ConfigurationException("Unable to create cachechannel connector from class name " + connectorClassName, e);
			} 
			catch (ClassNotFoundException e) 
			{
				throw new ConfigurationException("Unable to create cachechannel connector from class name " + connectorClassName, e);
			}
			connector.configure(connectorConfig);
		} else
		{
			try
			{
				connector = new RMICacheChannelConnector();
			} catch (RemoteException e)
			{
				throw new ConfigurationException("Unable to construct RMI Connector", e);
			}
			connector.configure(configuration);
		}

		// Attributes that are absent fall back to 128, 60000 ms and -1.
		init(	connector, 
				configuration.getAttributeAsInt(CONFIG_QUEUE_SIZE, DEFAULT_QUEUE_SIZE), 
				configuration.getAttributeAsInt(CONFIG_SERVICE_MONITOR_INTERVAL, DEFAULT_SERVICE_MONITOR_INTERVAL),
				configuration.getAttributeAsInt(CONFIG_FLUSH_CACHE_ON_DISCONNECT_INTERVAL, DEFAULT_FLUSH_CACHE_DURING_DISCONNECT_INTERVAL));
	}

	/**
	 * Each call starts another event thread, so calling configure on a channel that already ran
	 * init leaves two threads draining the same queue.
	 */
	private void init(CacheChannelConnector cacheChannelConnector, int eventQueueSize, int serviceMonitorInterval, int flushCacheDuringDisconnectInterval)
	{
		log.debug("Creating a cache channel with Connector " + cacheChannelConnector.getClass().getName() + " for a queue of size " + eventQueueSize + " and monitoring service every " + serviceMonitorInterval + "ms");
		connector = cacheChannelConnector;
		maxQueueSize = eventQueueSize;
		this.serviceMonitorInterval = serviceMonitorInterval;
		this.flushCacheDuringDisconnectInterval = flushCacheDuringDisconnectInterval;
		// Example: monitor 60000 ms with flush interval 30000 ms raises the flush interval to
		// 60000, since interval flushes are only checked once per event-loop pass; 0 and negative
		// values are left alone.
		if (flushCacheDuringDisconnectInterval > 0 && flushCacheDuringDisconnectInterval < serviceMonitorInterval)
		{
			log.warn("FlushCacheDuringDisconnectInterval parameter must be at least as large as ServiceMonitorInterval "
					+ "(FlushCacheDuringDisconnectInterval was set to " + this.serviceMonitorInterval + "ms)");
			this.flushCacheDuringDisconnectInterval = this.serviceMonitorInterval;
		}

		connector.setListener(this);
		// A failed validation does not abort construction; the event thread keeps retrying and
		// meanwhile full queues drop their oldest events.
		try
		{
			connector.validate();
			validConnector = true;
		}
		catch (CacheException e) 
		{
			log.error("Could not connect to Cache Channel Service on startup, will attempt again in " + serviceMonitorInterval + "ms", e);
			validConnector = false;
		}
		Thread eventThread = new LoggingThread(new EventThread(), "CacheChannelEventThread");
		// Daemon so this thread does not keep the JVM alive on its own.
		eventThread.setDaemon(true);
		eventThread.start();
	}
	
	public int getEventQueueSize() {
		return maxQueueSize;
	}
	
	public void setEventQueueSize(int eventQueueSize) {
		// Takes effect at addEvent's next size check; lowering it below the current size makes
		// producers wait or drop until the queue shrinks.
		maxQueueSize = eventQueueSize;
	}
	
	/**
	 * Flushes every cache known to CacheFactory, not only broadcasting ones, and records the time
	 * that doIntervalFlush measures from.
	 */
	private void flushAllCaches()
	{
		// flush everything
		CacheFactory.getInstance().flushAllCaches();
		lastFlushTime = System.currentTimeMillis();
	}
	
	/**
	 * Check whether we are connected to the channel (for reporting purposes)
	 */
	public boolean isServiceValid()
	{
		return isConnected;
	}

	/**
	 * Check whether we are caching or not
	 */
	/* package */boolean isCachingAllowed()
	{
		// While disconnected this is false only when the flush interval is 0; with -1 or a
		// positive interval local caching continues.
		return isServiceValid() || flushCacheDuringDisconnectInterval != 0;
	}

	// CacheChannelEventListener methods
	/* (non-Javadoc)
	 * @see com.telmerex.cache.CacheChannelEventListener#getGUID()
	 */
	public String getGUID() throws RemoteException
	{
		// Non-RMI connectors yield an empty identifier.
		return connector instanceof RMICacheChannelConnector ? ((RMICacheChannelConnector) connector).getGUID() : "";
	}

	/* (non-Javadoc)
	 * @see com.telmerex.cache.CacheChannelEventListener#handleEvent(com.telmerex.cache.CacheEvent)
	 */
	public void handleEvent(CacheEvent event) throws RemoteException
	{
		log.debug("Received event from another VM " + event);
		// Type codes match those used by broadcastFlush (0) and broadcastInvalidate (1); the event
		// is applied to the plain controller, not through a BroadcastCache, so it is not broadcast
		// again.
		Region region = CacheFactory.getInstance().getRegionRegistry().getRegion(event.getRegionPath());
		CacheController controller = region.getController();
		switch (event.getType())
		{
			// flush the whole region
			case 0:
				controller.flush();
				break;
			// invalidate a single key
			case 1:
				controller.remove(event.getKey());
				break;
			default:
				log.warn("Received an unsupported event: " + event);
		}
	}

	/* (non-Javadoc)
	 * @see com.telmerex.cache.CacheChannelEventListener#handleRemoteEvent(com.telmerex.cache.CacheEvent)
	 */
	public void handleRemoteEvent(CacheEvent event)
	{
		try
		{
			// Adapts handleEvent for callers that cannot throw RemoteException; such an exception
			// is only logged.
			handleEvent(event);
		}
		catch (RemoteException ex)
		{
			log.error("Unexpected remoteexception", ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.telmerex.cache.CacheChannelEventListener#handleDisconnect()
	 */
	public void handleDisconnect()
	{
		validConnector = false;
		// Flushes only on the connected-to-disconnected transition, so repeated disconnect
		// callbacks flush once; with -1 nothing is flushed.
		if ((isConnected) && flushCacheDuringDisconnectInterval != DEFAULT_FLUSH_CACHE_DURING_DISCONNECT_INTERVAL)
		{
			flushAllCaches();
		}
		isConnected = false;
	}

	/* (non-Javadoc)
	 * @see com.telmerex.cache.CacheChannelEventListener#handleConnect()
	 */
	public void handleConnect()
	{
		// Also fires on the first connect after startup, since isConnected starts false,
		// discarding anything cached while no remote events could arrive.
		if (!isConnected)
		{
			flushAllCaches();
		}
		isConnected = true;
	}

	// Cache Channel methods
	/**
	 * Broadcasts an invalidate event for a key to other cluster members.
	 * 
	 * @param regionPath
	 * @param key
	 */
	public void broadcastInvalidate(String regionPath, Serializable key)
	{
		addEvent(new CacheEvent(regionPath, key, 1));
	}

	public void broadcastFlush(String regionPath)
	{
		addEvent(new CacheEvent(regionPath, null, 0));
	}

	/**
	 * When the queue is full and the connector is valid the caller waits until
	 * removeFirstFromQueue frees a slot; on interrupt or with an invalid connector the oldest
	 * event is dropped instead. Example: limit 128, 128 queued, connector invalid, so event 0 is
	 * dropped and the new one appended. Only the last dropped event is kept for the error log,
	 * which is written outside the lock.
	 */
	private void addEvent(CacheEvent cacheEvent)
	{
		CacheEvent droppedEvent = null;
		synchronized (eventQueue)
		{
			while (eventQueue.size() >= maxQueueSize)
			{
				if (validConnector)
				{
					try
					{
						log.debug("No slot available in event processing queue, waiting for available slot");
						eventQueue.wait();
					}
					catch (InterruptedException e)
					{
						log.error("", e);
						droppedEvent = eventQueue.remove(0);
					}
				}
				else
				{
					droppedEvent = eventQueue.remove(0);
				}
				log.debug("Slot in event processing queue became available");
			}
			eventQueue.add(cacheEvent);
			log.trace("Added event '{}' to the event queue. We now have {} events in the queue.", cacheEvent, eventQueue.size());
			// Wakes the event thread if it is parked in waitForEvents.
			eventQueue.notifyAll();
		}
		if (droppedEvent != null)
		{
			log.error("Did not process cache event because communication queue size " + maxQueueSize + " was exceeded (" + droppedEvent.toString() + " was dropped).");
		}
	}

	// Event Thread
	private class EventThread implements Runnable
	{
		public EventThread()
		{
		}

		/**
		 * Returns null on an empty queue, which ends processQueue's send loop; it notifies even
		 * then so waiting producers recheck the size.
		 */
		private CacheEvent removeFirstFromQueue()
		{
			CacheEvent result = null;
			synchronized (eventQueue)
			{
				if (!eventQueue.isEmpty())
				{
					result = eventQueue.remove(0);
					log.trace("Removed event '{}' from the event queue. We now have {} events in the queue.", result, eventQueue.size());
				}
				log.trace("Item removed from event queue, notifying everyone");
				eventQueue.notifyAll();
			}
			return result;
		}

		/**
		 * Appends at the tail without checking maxQueueSize, so the failed event goes behind
		 * events queued meanwhile and the size can briefly exceed the limit.
		 */
		private void requeueEvent(CacheEvent event)
		{
			synchronized (eventQueue)
			{
				eventQueue.add(event);
				log.trace("Added back event '{}' to the event queue. We now have {} events in the queue.", event, eventQueue.size());
			}
		}

		/**
		 * Runs once per loop pass, so a flush can lag up to one monitor interval; example with
		 * interval 120000 and last flush at time T: the next flush happens on the first pass after
		 * T+120000.
		 */
		private void doIntervalFlush()
		{
			if (!isServiceValid() && flushCacheDuringDisconnectInterval > 0)
			{
				long nextFlushTime = lastFlushTime + flushCacheDuringDisconnectInterval;
				if (nextFlushTime < System.currentTimeMillis())
				{
					flushAllCaches();
				}
			}
		}

		/**
		 * Waits only when the queue is empty, ending on addEvent's notifyAll or after the timeout;
		 * an interrupt is logged and the loop continues.
		 */
		private void waitForEvents(long time)
		{
			synchronized (eventQueue)
			{
				if (eventQueue.isEmpty())
				{
					try
					{
						eventQueue.wait(time);
					}
					catch (InterruptedException ex)
					{
						log.error("Cache channel event thread was unexpectedly interrupted", ex);
					}
				}
			}
		}

		private void waitForRetry(long time)
		{
			try
			{
				Thread.sleep(time);
			}
			catch (InterruptedException ex)
			{
				log.error("Cache channel event thread was unexpectedly interrupted", ex);
			}
		}

		/**
		 * Suppresses repeated error logs while delivery keeps failing; reset after the next
		 * successful validate.
		 */
		private boolean cacheErrorAlreadyLogged = false;

		/**
		 * Returns true as soon as validate succeeds, even if a later send fails, so the retry
		 * delay in run resets then. A failed send requeues its event, marks the connector invalid
		 * and stops draining.
		 */
		private boolean processQueue()
		{
			boolean result = false;
			try
			{
				connector.validate();
				validConnector = true;
				result = true;
				cacheErrorAlreadyLogged = false;
				// process the queue
				CacheEvent event = null;
				while ((event = removeFirstFromQueue()) != null)
				{
					try
					{
						connector.broadcastEvent(event);
					}
					catch (CacheException e)
					{
						requeueEvent(event);
						throw e;
					}
				}

			}
			catch (CacheException ex)
			{
				if (!cacheErrorAlreadyLogged)
				{
					log.error("CacheChannel error while delivering event.", ex);
					cacheErrorAlreadyLogged = true;
				}
				validConnector = false;
			}
			return result;
		}

		/**
		 * Loops forever: validate and drain, check interval flushes, then wait for events while
		 * connected or back off while not. Example backoff sleeps: 1000, 2000, 4000 ... 32000 ms,
		 * then capped at a 60000 ms monitor interval.
		 */
		public void run()
		{
			long failureSleepTime = 1000;
			boolean keepRunning = true;
			while (keepRunning)
			{
				try
				{
					// Heartbeat window is three monitor intervals expressed in thousandths: 60000
					// gives 180.
					HeartbeatGenerator.registerThreadHeartbeat(serviceMonitorInterval * 3 / 1000);
					// process the queue
					try
					{
						if (processQueue())
						{
							failureSleepTime = 1000L;
						}
					}
					finally
					{
						// In finally so interval flushes still happen when processing throws.
						doIntervalFlush();
					}

					// wait for events
					if (isServiceValid())
					{
						waitForEvents(serviceMonitorInterval);
					}
					else
					{
						// wait for retry
						waitForRetry(failureSleepTime);
						// back off up to the service monitor interval
						failureSleepTime *= 2;
						if (failureSleepTime > serviceMonitorInterval)
						{
							failureSleepTime = serviceMonitorInterval;
						}
					}
				}
				catch (Throwable throwable)
				{
					if (log != null)
					{
						log.error("Unexpected error in CacheChannel", throwable);
					}
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException ex)
					{
					}
				}
			} // while (keepRunning)
			HeartbeatGenerator.registerThreadTerminating();
		} // run
	} // EventThread
}
