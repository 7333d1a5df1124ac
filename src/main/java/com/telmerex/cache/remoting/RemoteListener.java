package com.telmerex.cache.remoting;

import com.telmerex.cache.RemoteCacheListener;

import java.rmi.RemoteException;

/**
 * This class holds our reference against a callback interface 
 * for communicating with an RMI client who is listening for events.
 * 
 */
public class RemoteListener
{
	public String guid = null;
	public RemoteCacheListener listener = null;
	
	public RemoteListener( RemoteCacheListener listener ) throws RemoteException
	{
		// Ask the client for its ID
		this.listener = listener;
		// Fetched once here; later changes on the client side are not seen, and the registry keys
		// on this value.
		guid = listener.getGUID();
	}

	/**
	 * @return the GUID of the listener
	 */
	public String getGuid() {
		return guid;
	}
}
