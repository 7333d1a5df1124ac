/*
 * Runs as a standalone RMI server that accepts cache events from cluster members and relays them
 * to registered listeners. broadcastEvent wraps each event with the sender's guid and receive time
 * and puts it into a bounded blocking queue, which EventWorker instances created in the
 * constructor consume, sharing the ListenerRegistry that addListener fills. main parses
 * command-line options, builds the service, makes sure an RMI registry is reachable, records the
 * instance in a static list and binds it under a name built from host, port and optional instance
 * identifier.
 */
package com.telmerex.cache;

import com.telmerex.cache.remoting.CacheEventItem;
import com.telmerex.cache.remoting.EventWorker;
import com.telmerex.cache.remoting.ListenerRegistry;
import com.telmerex.util.TelmerexRMISocketFactory;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RMI service of the cluster aware Cache.
 * The class relays broadcast cache events to the registered listeners.
 * 
 */
public class CacheChannelService extends UnicastRemoteObject implements RemoteCacheChannelService
{
	private static final long serialVersionUID = -7549656001560413215L;
	private static Logger log = LoggerFactory.getLogger(CacheChannelService.class);
	
	/**
	 * Filled only by main; getInstances returns this same live list.
	 */
	private static List<CacheChannelService> services = new ArrayList<CacheChannelService>();

	private static final String EVENT_THREADS_SIZE = "-threadSize=";
	private static final String EVENT_QUEUE_SIZE = "-queueSize=";
	public static final String INSTANCE_ID_COMMAND_LINE_ARGUMENT_PREFIX = "-instanceIdentifier=";
	private static final String RMI_LISTENER_PORT = "-rmiListenerPort=";
	private static final String PORT_DELIMITER = ":";
	public static final String DEFAULT_RMI_HOST = "127.0.0.1";
	public static final int DEFAULT_RMI_PORT = 1099;
	private static final String LOCAL_HOST = "localhost";

	/**
	 * Evaluated once at class load from the processor count.
	 */
	private static final int DEFAULT_THREAD_COUNT = Runtime.getRuntime().availableProcessors();
	private static final int DEFAULT_QUEUE_SIZE = 1024;

    String RMIHost = DEFAULT_RMI_HOST;
    int RMIPort = DEFAULT_RMI_PORT;
	public String RMIInstanceIdentifier = null;

	private ListenerRegistry listenerRegistry = new ListenerRegistry();
	private BlockingQueue<CacheEventItem> eventQueue;

	public static List<CacheChannelService> getInstances()
	{
		return services;
	}

	public CacheChannelService(String RMIHost, int RMIPort, String RMIInstanceIdentifier, int queueSize, int threadCount) throws RemoteException
	{
		if (RMIHost != null && RMIHost.length() > 0)
		{
			this.RMIHost = RMIHost;
		}
		if (RMIPort != -1)
		{
			this.RMIPort = RMIPort;
		}
		if (RMIInstanceIdentifier != null)
		{
			this.RMIInstanceIdentifier = RMIInstanceIdentifier;
		}
		log.debug("Creating a new Cache Channel Service on host " + this.RMIHost + " port " + this.RMIPort);
		log.info("Starting " + threadCount + " event processing threads");
		log.info("Created a Queue with max size: " + queueSize);
		eventQueue = new ArrayBlockingQueue<CacheEventItem>(queueSize);

		for (int i = 0; i < threadCount; i++)
		{
			EventWorker eventWorker = new EventWorker(eventQueue, listenerRegistry);
			eventWorker.startEventSending();
		}
	}

	public CacheChannelService(String RMIHost, int RMIPort, String RMIInstanceIdentifier) throws RemoteException
	{
		this (RMIHost, RMIPort, RMIInstanceIdentifier, DEFAULT_QUEUE_SIZE, DEFAULT_THREAD_COUNT);
	}

	public CacheChannelService(String RMIHost, int RMIPort) throws RemoteException
	{
		this (RMIHost, RMIPort, null, DEFAULT_QUEUE_SIZE, DEFAULT_THREAD_COUNT);
	}

	public CacheChannelService(String RMIHost) throws RemoteException
	{
		this(RMIHost, DEFAULT_RMI_PORT);
	}

	public CacheChannelService() throws RemoteException
	{
		this(DEFAULT_RMI_HOST, DEFAULT_RMI_PORT);
	}

	public Logger getLogger()
	{
		return log;
	}

	public void addListener(RemoteCacheListener listener) throws RemoteException 
	{
		listenerRegistry.addListener(listener);
	}

	public void broadcastEvent(String guid, CacheEvent event) throws RemoteException
	{
		log.debug("Received a broadcast event " + event + " from " + guid);
		try 
		{
			// put blocks while the queue is full, so the remote caller waits; an interrupt is
			// turned into a RemoteException for that caller.
			eventQueue.put(new CacheEventItem(guid, event, System.currentTimeMillis()));
		} 
		catch (InterruptedException e) 
		{
			throw new RemoteException("Unable to add event to Queue", e);
		}
	}

	public boolean isAlive(String guid) throws RemoteException
	{
		return listenerRegistry.isValidListener(guid);
	}
	
	void initRegistry()
	{
		// For a local host it first tries to create a registry on the port and, if that fails,
		// looks up an existing one; any other host only gets a lookup.
		if (RMIHost.equals(DEFAULT_RMI_HOST) || RMIHost.equals(LOCAL_HOST))
    	{
    		log.info("Starting RMI registry on localhost at port " + RMIPort);
			try 
			{
	    		LocateRegistry.createRegistry(RMIPort);
			} 
			catch (RemoteException e) 
			{
				log.info("Could not create RMI registry on localhost, will try connect to a possibly pre-existing one instead...", e);
				try
				{
					// getRegistry only builds a stub without contacting the registry, so a missing
					// registry shows up later when bindService rebinds.
					LocateRegistry.getRegistry(RMIPort);
				}
				catch (RemoteException re)
				{
					log.error("Could not connect to an RMI registry on locahost at port " + RMIPort, re);
					// Exits the whole process with status -1.
					System.exit(-1);
				}
			}
    	}
    	else
    	{
    		log.info("Trying to locate RMI registry on " + RMIHost + " at port " + RMIPort);
			try 
			{
	    		LocateRegistry.getRegistry(RMIHost, RMIPort);
			} 
			catch (RemoteException e) 
			{
				log.error("Could not connect to RMI registry on host " + RMIHost + " at port " + RMIPort, e);
				System.exit(-1);
			}
    	}
	}

	private void bindService()
	{
    	String serviceName = "//" + RMIHost + PORT_DELIMITER + RMIPort + "/" + "CacheChannelService";
    	if (RMIInstanceIdentifier != null)
    	{
    		serviceName = serviceName + "_" + RMIInstanceIdentifier;
    	}
    	try 
		{
			// rebind replaces any existing binding of the same name instead of failing.
			Naming.rebind(serviceName, this);
			log.info("CacheChannelService bound as " + serviceName);
		} 
		catch (RemoteException e) 
		{
			log.error("CacheChannelService could not not bind as " + serviceName, e);
			System.exit(-1);
		} 
		catch (MalformedURLException e) 
		{
			log.error("CacheChannelService could not bind as " + serviceName, e);
			System.exit(-1);
		}
		
	}
	
	/**
	 * Later arguments override earlier ones. Unparsable thread or queue sizes fall back to
	 * defaults. Any other argument is host or host:port, e.g. cachehost:2000; a bad port becomes
	 * -1, which the constructor turns into 1099. An argument starting with a colon has delimiter
	 * index 0 and is taken whole as the host.
	 */
	public static synchronized void main(String[] args)
    {
    	String instanceIdentifier = null;
    	String host = null;
    	int port = -1;
    	int threadCount = DEFAULT_THREAD_COUNT;
    	int queueSize = DEFAULT_QUEUE_SIZE;

    	for (int i = 0; i < args.length; i++)
    	{
    		String argument = args[i].trim();
    		if (argument.startsWith (INSTANCE_ID_COMMAND_LINE_ARGUMENT_PREFIX))
    		{
    			instanceIdentifier = argument.substring(INSTANCE_ID_COMMAND_LINE_ARGUMENT_PREFIX.length());
    		}
    		else if (argument.startsWith (RMI_LISTENER_PORT))
    		{
    			String rmiPortStr = argument.substring(RMI_LISTENER_PORT.length());
    			// The port text is passed on unparsed.
    			TelmerexRMISocketFactory.setRMIChannelListener(rmiPortStr);
    		}
    		else if (argument.startsWith (EVENT_THREADS_SIZE))
    		{
    			try 
    			{
    				String threadSizeValue = argument.substring(EVENT_THREADS_SIZE.length());
    				threadCount = Integer.parseInt(threadSizeValue);
				} 
    			catch (NumberFormatException e) 
    			{
    				log.error("Invalid threadSize value specified, please use -threadSize=0..99");
    				threadCount = DEFAULT_THREAD_COUNT;
				}
    		}
    		else if (argument.startsWith (EVENT_QUEUE_SIZE))
    		{
    			try 
    			{
    				String queueSizeValue = argument.substring(EVENT_QUEUE_SIZE.length());
    				queueSize = Integer.parseInt(queueSizeValue);
				} 
    			catch (NumberFormatException e) 
    			{
    				log.error("Invalid queueSize value specified, please use -queueSize=0..9999");
    				queueSize = DEFAULT_QUEUE_SIZE;
				}
    		}
    		else
    		{
    			int portIndex = argument.indexOf(PORT_DELIMITER);
    			if (portIndex > 0)
    			{
    				host = argument.substring(0, portIndex);
    				try 
    				{
    					port = Integer.parseInt(argument.substring(portIndex + 1, argument.length()));
    				} 
    				catch (NumberFormatException e) 
    				{
    					log.error("Invalid port value specified, please use host:port");
    					port = -1;
    				}
    			}
    			else
    			{
    				host = argument;
    			}
    		}
    	}

		try 
		{
    		CacheChannelService service = new CacheChannelService(host, port, instanceIdentifier, queueSize, threadCount);
    		service.initRegistry();
    		// The instance is recorded before binding; a failed bind exits the process.
    		services.add(service);
    		service.bindService();
		} 
		catch (RemoteException e) 
		{
			log.error("Could not initialise services", e);
		}
    }
}
