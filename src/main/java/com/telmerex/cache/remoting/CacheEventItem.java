package com.telmerex.cache.remoting;

import com.telmerex.cache.CacheEvent;

/**
 * A cache event queued in the service, with the GUID of the listener that sent it.
 */
public class CacheEventItem
{
	/**
	 * Kept so the service can skip the listener with this GUID when it relays the event.
	 */
	private String guid;
	private CacheEvent event;
	private long time;

	public CacheEventItem( String guid, CacheEvent event, long time )
	{
		this.guid = guid;
		this.event = event;
		this.time = time;
	}

	public String getGuid()
	{
		return guid;
	}

	public CacheEvent getEvent()
	{
		return event;
	}
}
