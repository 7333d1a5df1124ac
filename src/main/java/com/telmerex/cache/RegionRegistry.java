/*
 * Resolves slash-separated path strings to Region nodes in one shared tree, walking down from a
 * root region and creating any missing level on the way. A single static instance serves all
 * callers; setRootRegion swaps the tree used by later lookups, and reconfigure passes down the
 * whole tree from its root.
 */
package com.telmerex.cache;

import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper object for lookup of Regions
 */
public class RegionRegistry
{
    private static Logger log = LoggerFactory.getLogger(RegionRegistry.class);
	
    private Region root = new Region("",null);
    
    private static RegionRegistry instance = new RegionRegistry();
	private RegionRegistry()	{}

	public static RegionRegistry getInstance()
	{
		return instance;
	}
    
    public void setRootRegion( Region root )
    {
        this.root = root;
    }
    
    public Region getRegion( String regionPath )
    {
        // StringTokenizer skips empty tokens, so "/a//b/" and "a/b" reach the same region, and an
        // empty path returns the root itself.
        StringTokenizer tokenizer = new StringTokenizer( regionPath, Region.SEPARATOR );
        Region currentRegion = root;
        while( tokenizer.hasMoreTokens() )
        {
            String currentName = tokenizer.nextToken();
            // ensureChild creates missing levels, so this never returns null; "x/y" on an empty
            // tree adds x, then y under x.
            currentRegion = currentRegion.ensureChild( currentName );
        }
        return currentRegion;
    }
    
	/**
	 * Reconfigure every region, starting at the root
	 */
	public void reconfigure()
	{
		root.reconfigure();
	}
}
