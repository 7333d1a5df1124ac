package com.telmerex.cache.remoting;

import com.telmerex.cache.RemoteCacheListener;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerRegistry
{
	private Logger log = LoggerFactory.getLogger( ListenerRegistry.class );

	/**
	 * Keyed by listener GUID; plain HashMap, so every access is synchronized on it.
	 */
	private Map<String,RemoteListener> listenerItems;
	
	public ListenerRegistry()
	{
		this.listenerItems = new HashMap<String,RemoteListener>();
	}

	/**
	 * Add a new listener to this distributed cache,
	 * unless one with the same GUID is already registered.
	 * 
	 * @param remoteListener Our callback for any messages that are sent out
	 */
	public void addListener( RemoteCacheListener remoteListener ) throws RemoteException
	{
		// Built outside the lock because it makes a remote call to fetch the GUID, which may be
		// slow or throw RemoteException.
		RemoteListener item = new RemoteListener( remoteListener );
			
		synchronized ( listenerItems ) 
		{
			// A second registration with a known GUID is ignored and keeps the first callback.
			if ( !listenerItems.containsKey( item.guid ) ) 
			{
				if( log.isDebugEnabled() )
				{
					log.debug( "Registering " + item );
				}
				listenerItems.put( item.guid, item );
			}
			if( log.isDebugEnabled() )
			{
				log.debug( "addListener() " + remoteListener + " currently " + listenerItems.size() + " registered listeners" );
			}
		}
	}
	
	/**
	 * Remove a listener
	 * 
	 * @param listener the listener to remove
	 */
	public void removeListener( RemoteListener listener )
	{
		synchronized ( listenerItems ) 
		{
			if( log.isDebugEnabled() )
			{
				log.debug( "removeListener() " + listener  + " currently " + listenerItems.size() + " registered listeners" );
			}
			// Removal is by GUID, so it also removes a different entry that has the same GUID.
			listenerItems.remove( listener.guid );
		}
	}
	
	/**
	 * Is this listener known and should we therefore send it messages?
	 * 
	 * @param guid the identifier for the listener to check
	 * @return only return true if the listener is known and registered
	 */
	public boolean isValidListener( String guid )
	{
		synchronized( listenerItems )
		{
			return listenerItems.containsKey( guid );
		}
	}
	
	/**
	 * Return a copy of the currently valid listeners
	 * 
	 * @return a List of all valid listeners
	 */
	public List<RemoteListener> getCurrentListeners()
	{
		synchronized( listenerItems )
		{
			// Copied under the lock so callers can iterate without holding it while making remote
			// calls.
			return Collections.unmodifiableList( new ArrayList<RemoteListener>( listenerItems.values() ) );
		}
	}
}
