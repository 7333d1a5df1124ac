package com.telmerex.cache.remoting;

import com.telmerex.cache.CacheEvent;
import com.telmerex.util.LoggingThread;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers events asynchronously to all listeners.
 * One thread handles the delivery of all events to listeners.
 */
public class EventWorker implements Runnable
{	
	private Logger log = LoggerFactory.getLogger( EventWorker.class );

	/**
	 * Plain field set by one thread and read in the run loop of another; there is no stop method,
	 * only interruption clears it.
	 */
	private boolean running = false;
	
	/**
	 * Poll timeout in milliseconds, so the running flag is rechecked at least once a second.
	 */
	private static final int DEFAULT_WAIT_TIME = 1000;
	
	private BlockingQueue<CacheEventItem> eventQueue;
	private ListenerRegistry listenerRegistry;
	
	public EventWorker( BlockingQueue<CacheEventItem> eventQueue, ListenerRegistry listenerRegistry )
	{
		this.eventQueue = eventQueue;
		this.listenerRegistry = listenerRegistry;
	}

	/**
	 * Initialise the communications thread
	 */
	public void startEventSending()
	{
		running = true;
		LoggingThread loggingThread = new LoggingThread( this );
		loggingThread.start();
	}
	
	/**
	 * Identifies the current listeners, sends the event to all of them
	 * except the source and removes those that fail
	 * @param eventItem the event and the GUID of its source
	 */
	private void broadcastEvent( CacheEventItem eventItem )
	{	
		// Works on a snapshot, so removing a failing listener below does not disturb this loop.
		List<RemoteListener> listeners = listenerRegistry.getCurrentListeners();
		// The interesting clients will be all who ARE NOT the source
		CacheEvent event = eventItem.getEvent();
		// The sending listener is skipped by comparing against this GUID.
		String guid = eventItem.getGuid();
		log.debug("Notifying all listeners for key: " + event.getKey() + " from source: " + guid );
		
		for ( RemoteListener currentItem : listeners) {
			if (!currentItem.guid.equals(guid)) { // The other clients
				try {
					currentItem.listener.handleEvent(event);
				} catch (RemoteException e) {
					log.error("Could not send message " + event
							+ " to listener (" + currentItem.guid + ") "
							+ currentItem.listener + " " + e.getMessage(), e);
					// A listener that fails once is dropped and gets no further events until it
					// registers again.
					listenerRegistry.removeListener(currentItem);
				} catch (Throwable t) {
					log.error("Unexpected Runtime Error: Could not send message " + event
							+ " to listener (" + currentItem.guid + ") "
							+ currentItem.listener + " " + t.getMessage(), t);
					listenerRegistry.removeListener(currentItem);
				}
			}
		}
	}
	
	/**
	 * Run method.
	 * Causes the communications engine to continuously broadcast messages
	 * to all listeners.
	 */
	public void run() 
	{
		// Keep spinning while running
		while( running ){
			CacheEventItem eventItem = null;
			// Use polling, then test to see if we are still up and if there was
			// really a message to send, if not then wait again.
			try
			{
				// The inner loop drains every queued event before the running flag is checked
				// again.
				while( ( eventItem = eventQueue.poll(DEFAULT_WAIT_TIME, TimeUnit.MILLISECONDS) ) != null )
				{
					long startTime = System.currentTimeMillis();
					// Broadcast
					broadcastEvent( eventItem );
					long endTime = System.currentTimeMillis();
					long timePassed = endTime - startTime;
					log.debug("Finishing notification of all listeners for key: " + eventItem.getEvent().getKey() + " in " + timePassed + " ms.");
				}
			}
			catch (InterruptedException e)
			{
				// If it is interrupted stop running this thread
				running = false;
				log.error("EventQueue polling was interrupted, stopping sender thread",e);
			}
		}
	}
}
