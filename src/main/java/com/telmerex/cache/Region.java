package com.telmerex.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a region in the cache hierarchy
 * 
 */
public class Region
{
    /**
     * Path segments are joined with this; RegionRegistry.getRegion splits on it, so a region name
     * containing it cannot be looked up again as one segment.
     */
    public static final String SEPARATOR = "/";
    
    private String name = null;
    private Region parent = null;
    /**
     * Concurrent so getChild can read without the lock that ensureChild takes to make
     * check-then-create atomic.
     */
    private Map children = new ConcurrentHashMap();
    /**
     * Guarded by its own monitor; every access below synchronizes on it.
     */
    private List references = new ArrayList();
    /**
     * Cached read-only snapshot of references, rebuilt lazily by getReferences and dropped
     * whenever references changes.
     */
    private List iterationCopy = null;
    private Map<Serializable,CacheElement> map = new ConcurrentHashMap<Serializable,CacheElement>();
    private CacheController controller = null;

    /**
     * Every region owns its own controller, built with a reference to this region.
     */
    public Region( String name, Region parent)
    {
        this.name = name;
        this.parent = parent;
        this.controller = new CacheController( this );
    }
    
    public void addChild( Region child )
    {
        // Unsynchronized put: a child with the same name replaces the existing one, and can race
        // with ensureChild.
        children.put( child.getName(), child );
    }
    
    /**
     * If a child exists for this region using the name 
     * then that instance will be returned, otherwise 
     * a new instance will be created, registered and returned.
     * 
     * @param name the child name
     * @return the child.
     */
    protected Region ensureChild( String name )
    {
    	Region result = null;
    	// The lock makes lookup and insert one step, so two threads asking for the same name get
    	// the same instance.
    	synchronized( children )
    	{
    		result = (Region)children.get( name );
    		if( result == null ){
    			result = new Region( name, this );
    			children.put( name, result );
    		}
    	}
        return result;
    }

    /**
     * @return the child
     */
    public Region getChild( String name )
    {
        return (Region)children.get( name );
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getPath()
    {
        // Recursive; the registry root has the empty name, so a child "a" of it yields "/a".
        if( parent != null ) return parent.getPath() + SEPARATOR + name;
        else return name;
    }
    
    /**
     * Add a region that depends on this region 
     * (i.e. elements from that region are stored here) 
     * 
     * @param dependentRegion add a region that depends on this region
     */
    public void addReference( Region dependentRegion )
    {
    	synchronized( references )
    	{
    		// strictly this should be a set, but use list so we can use unmodifiable list for iteration
    		if( !references.contains( dependentRegion ) )
    		{
    			references.add( dependentRegion );
    			// Invalidate the snapshot so the next getReferences sees the new region.
    			iterationCopy = null;
    		}
    	}
    }
    
    /**
     * @return true if any region depends on this region
     */
    public boolean hasReferences()
    {
    	synchronized( references )
    	{
    		return !references.isEmpty();
    	}
    }
    
    /**
     * @return	a new Iterator over all regions that depend on this region 
     */
    public Iterator getReferences()
    {
    	synchronized( references )
    	{
    		if( iterationCopy == null )
    		{
    			// The copy is shared by all callers until the next addition, so iterators never
    			// see concurrent changes.
    			iterationCopy = Collections.unmodifiableList( new ArrayList( references ) );
    		}
    		// Returns null, not an empty iterator, when no region depends on this one; callers
    		// must check.
    		return iterationCopy.isEmpty() ? null : iterationCopy.iterator();
    	}
    }
    
    public CacheController getController()
    {
        return controller;
    }
    
    CacheElement get( Serializable key )
    {
        return map.get( key );
    }
    
    void put( Serializable key, CacheElement value )
    {
        map.put( key, value );
    }
    
    CacheElement putOrUpdate( Serializable key, Object value)
    {
    	CacheElement result = null;
    	// Locks the map so get-then-create cannot make two elements for one key; an existing
    	// element is updated in place, keeping its identity.
    	synchronized( map )
    	{
    		result = map.get( key );
    		if( result == null )
    		{
    			result = new CacheElement( key, value );
    			map.put( key, result );
    		}
    		else
    		{
    			result.setValue( value );
    		}
    	}
    	return result;
    }
    
    /**
     * If an element exists with the specified key, that element is 
     * returned. Otherwise a new element with the specified key and null value
     * is created, registered and returned. 
     * 
     * @param key the id of the element to be retrieved or added.
     * @return the element.
     */
    CacheElement ensureElement( Serializable key ) 
    {
        CacheElement result = null; 
        synchronized( map )
        {
        	result = map.get( key );
        	if( result == null )
        	{
        		// Placeholder element with a null value, so callers can hold and fill it later.
        		result = new CacheElement( key, null );
        		map.put( key, result );
        	}
        }
    	return result;
    }
    
    void remove( Serializable key )
    {
    	map.remove( key );
    }
        
    Set getKeys()
    {
        // Live view of the concurrent map, not a copy; it reflects later puts and removes.
        return map.keySet();
    }
    
    int getSize()
    {
        return map.size();
    }
    
    /**
     * Reconfigure this region
     */
    public void reconfigure()
	{
    	// Reconfigure myself
    	controller.reconfigure( this );
    	// Reconfigure children
		Region[] childRegions = null;
		// Snapshot the children under the lock, then recurse outside it so a deep reconfigure does
		// not hold this region's lock.
		synchronized( children )
		{
			childRegions = (Region[])children.values().toArray(new Region[0] );
		}
		for( int i = 0; i < childRegions.length; i++ )
		{
			childRegions[i].reconfigure();
		}
	}
    
    /**
     * Flush this node
     * 
     * @throws CacheException
     */
    public void flush() throws CacheException
    {    	
    	controller.flush();
    }
    
    /**
     * Returns the full path
     */
    public String toString()
    {
    	return this.getPath();
    }
}
