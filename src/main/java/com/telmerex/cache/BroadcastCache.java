/*
 * Wraps a CacheController so that local removals and flushes are also announced to other cluster
 * members through a CacheChannel, while reads pass straight to the wrapped controller. Writes and
 * key dependencies are skipped whenever the channel reports that caching is not allowed. remove
 * and flush act on the local controller first, then look up the wrapped controller's region path
 * and queue the matching event on the channel.
 */
package com.telmerex.cache;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastCache implements Cache {

	CacheController wrapped = null;

	CacheChannel channel = null;

	private static Logger log = LoggerFactory.getLogger(BroadcastCache.class);

	public BroadcastCache(CacheController controller, CacheChannel eventChannel) {
		wrapped = controller;
		channel = eventChannel;
	}

	/* (non-Javadoc)
	 * @see com.telmerex.cache.Cache#put(java.io.Serializable,
	 * java.lang.Object)
	 */
	public void put(Serializable key, Object value) {
		// When the channel disallows caching the value is silently discarded, so a later get
		// returns only what the controller already held.
		if (isCachingAllowed())
			wrapped.put(key, value);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.cache.Cache#get(java.io.Serializable)
	 */
	public Object get(Serializable key) {
		return wrapped.get(key);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.cache.Cache#getCacheElement(java.io.Serializable)
	 */
	public CacheElement getCacheElement(Serializable key) {
		return wrapped.getCacheElement(key);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.cache.Cache#remove(java.io.Serializable)
	 */
	public void remove(Serializable key) {
		wrapped.remove(key);
		// The local removal happens first; the broadcast only queues an event through
		// CacheChannel.addEvent, which can block this caller while the queue is full and the
		// connector is valid.
		broadcastInvalidate(key);
	}

	private void broadcastInvalidate(Serializable key) {
		String regionPath = wrapped.getRegion().getPath();
		channel.broadcastInvalidate(regionPath, key);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.cache.Cache#flush()
	 */
	public void flush() {
		// Same order as remove: local flush, then a region-wide flush event for the region path.
		wrapped.flush();
		String regionPath = wrapped.getRegion().getPath();
		channel.broadcastFlush(regionPath);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.cache.Cache#addDependency(java.io.Serializable,
	 * java.lang.String, java.io.Serializable)
	 */
	public void addDependency(Serializable dependentKey, String regionPath, Serializable dependsOnKey) {
		if (isCachingAllowed())
			wrapped.addDependency(dependentKey, regionPath, dependsOnKey);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.cache.Cache#addDependency(java.lang.String)
	 */
	public void addDependency(String regionPath) {
		wrapped.addDependency(regionPath);
	}

	private boolean isCachingAllowed() {
		return channel.isCachingAllowed();
	}

}
