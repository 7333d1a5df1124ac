/*
 * Hands out one Cache per region name and builds the CacheProcessor chain that each region's
 * controller uses. configure stores a policy class, an ordered list of decorator classes and an
 * optional remote event channel, then asks the registry to reconfigure. createCache later reads
 * those static settings to build a policy wrapped by each decorator in turn. getCache remembers
 * each region's controller, wrapping it in a BroadcastCache when a channel exists, and
 * flushAllCaches flushes exactly those remembered caches, so configure should run before the first
 * getCache.
 */
package com.telmerex.cache;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal CacheFactory object to hand out cache implementations by region
 * and with dependencies between regions
 *
 */
public class CacheFactory implements Configurable {

    private static Logger log = LoggerFactory.getLogger(CacheFactory.class);

    /**
     * Declared before instance so this null initializer runs first and the constructor's
     * assignment then sticks; swapping the two declarations would reset registry to null after the
     * constructor ran.
     */
    private static RegionRegistry registry = null;
    private static CacheFactory instance = new CacheFactory();

    private Map<String,Cache> cacheControllers = new ConcurrentHashMap<String, Cache>();

    private CacheChannel eventChannel = null;

    private boolean enabled = false;

    private static final String ENABLED_CONFIG = "Enabled";
    private static final String POLICY_CONFIG = "Policy";
    private static final String FEATURE_CONFIG = "Feature";
    private static final String FEATURES_CONFIG = "Features";
    private static final String CLASS_CONFIG = "Class";
    private static final String REMOTE_SYNCHRONIZATION_CONFIG = "RemoteSynchronization";
    
    /**
     * Static, like decoratorClasses and configuration, so one configuration shapes the processors
     * of every region; while null, createCache falls back to EmptyPolicy.
     */
    private static Class policyClass = null;

    private static Class[] decoratorClasses = null;
    
    private static Configuration configuration = null;

    /**
     * Constructor, obtains the region registry.
     *
     */
    private CacheFactory() {
        super();
        registry = RegionRegistry.getInstance();
    }


    /**
     * Return an instance of the Cache Factory
     *
     * @return the one and only instance of CacheFactory
     */
    public static CacheFactory getInstance() {
        return instance;
    }

    /**
     * Get an instance of the registry
     *
     * @return
     */
    public RegionRegistry getRegionRegistry() {
        return registry;
    }

    /**
     * Return an instance of the cache
     *
     * @return Cache
     */
    public Cache getCache() {
        return getCache("/");
    }

    /**
     * Return an instance of cache for the specified region
     *
     * @param regionName
     * @return Cache
     */
    public Cache getCache( String regionName ){
    
        Cache result = null;

        // The first request for a name fixes whether it is wrapped; later requests return the
        // stored object even if eventChannel has changed since.
        if ( !cacheControllers.containsKey(regionName)) {
            Region region = registry.getRegion( regionName );
            CacheController controller = region.getController();
                if( eventChannel != null ) {
                    log.info( "Creating a broadcast cache for remote VM synchronisation" );
                    result = new BroadcastCache(controller, eventChannel);
                } else {
                    result = controller;
                }
            cacheControllers.put( regionName, result );
        } else {
            result = cacheControllers.get(regionName);
        }
        
        return result;        
    }

    /**
     * Find the cache class to be used for a region
     *
     * @param region
     * @return CacheProcessor
     */
    protected static CacheProcessor createCache(Region region) {
        CacheProcessor returnCache = null;
        try {
            // EmptyPolicy does nothing on put, get or flush and always allows removal.
            if (policyClass == null) {
                log.info("No policy configured, creating a cache with an empty policy.");
                returnCache = new EmptyPolicy(region);
            } else {
                // The policy class needs a public constructor taking a Region and must extend
                // Policy for the cast; without that constructor the NoSuchMethodException handler
                // below is reached.
                Class[] policyConstructorParams = { Region.class };
                Constructor policyConstructor = policyClass.getConstructor(policyConstructorParams);
                Object[] policyArgs = { region };
                returnCache = (Policy) policyConstructor.newInstance(policyArgs);
            }
            
            if(configuration != null && returnCache instanceof Configurable) {
                Configurable configurable = (Configurable) returnCache;
                configurable.configure(configuration.getChild(POLICY_CONFIG));
            }

            // Each decorator wraps the chain built so far, so with Features listing A then B the
            // result is B(A(policy)) and every call enters B first.
            if (decoratorClasses != null) {
                for (int i = 0; i < decoratorClasses.length; i++) {
                    Class[] decoratorConstructorParams = { CacheProcessor.class, Region.class };
                    Constructor decoratorConstructor = decoratorClasses[i].getConstructor(decoratorConstructorParams);
                    Object[] decoratorArgs = { returnCache, region };
                    returnCache = (CacheProcessor) decoratorConstructor.newInstance(decoratorArgs);
                    
                    if(configuration != null) {
                    	if(returnCache instanceof Configurable) {
                    		List<Configuration> featuresConfigs = 
                                configuration.getChild(FEATURES_CONFIG).getChildrenByName(FEATURE_CONFIG);
                    		for(Configuration featuresConfig : featuresConfigs) {
                                String featureClassName = featuresConfig.getAttribute(CLASS_CONFIG);
                                // A decorator is configured by every Feature entry whose Class
                                // attribute equals its runtime class name exactly; entries for
                                // other classes are skipped.
                                if(featureClassName.equals(returnCache.getClass().getName())) {
                                    Configurable configurable = (Configurable) returnCache;
                                    configurable.configure(featuresConfig);
                                }
                    		}
                    	}
                    }
                    
                }
            }
        } catch (NoSuchMethodException e) {
            // Each failure is only logged, and the result is null if the policy could not be
            // built, otherwise the chain as far as it got before the failure.
            log.error("Could not construct a policy or decorator, no matching constructor", e);
        } catch (InstantiationException e) {
            log.error("Could not instantiate a policy or decorator object", e);
        } catch (InvocationTargetException e) {
            log.error("Invocation target error when constructing a policy or decorator", e);
        } catch (IllegalAccessException e) {
            log.error("Illegal access when constructing a policy or decorator", e);
        } catch (ConfigurationException e) {
            log.error("Configuration errors when trying to construct a policy or decorator", e);
        }

        return returnCache;        

    }

    /**
     * Configure the cache provider
     * @param configuration
     */
    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
    	CacheFactory.configuration = configuration;
        setEnabled(configuration.getBooleanValue(ENABLED_CONFIG, false));

        // An unloadable policy class stops configuration here, after configuration and enabled are
        // already updated but before decorators or the channel are set.
        String policyClassName = configuration.getChild(POLICY_CONFIG).getAttribute(CLASS_CONFIG);
        try {
            policyClass = Class.forName(policyClassName);
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException("Could not find policy class on CLASSPATH. ", e);
        }

        List<Configuration> featuresConfigs = configuration.getChild(FEATURES_CONFIG).getChildrenByName(FEATURE_CONFIG);
        // Array order follows the Feature entries and fixes the wrapping order in createCache;
        // with no entries no decorator is applied.
        decoratorClasses = new Class[featuresConfigs.size()];
        try {
            for (int i = 0; i < featuresConfigs.size(); i++) {
                String decoratorClassName = featuresConfigs.get(i).getAttribute(CLASS_CONFIG);
                decoratorClasses[i] = Class.forName(decoratorClassName);
            }
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException("Could not find decorator class on CLASSPATH. ", e);
        }

        // Without this child, eventChannel keeps whatever value it already had.
        if( configuration.hasChild( REMOTE_SYNCHRONIZATION_CONFIG ) ){
            Configuration remoteConfig = configuration.getChild( REMOTE_SYNCHRONIZATION_CONFIG );
            eventChannel = CacheChannel.createCacheChannel( remoteConfig );
        }

        // Runs last, so processors built through createCache from here on see the new policy,
        // decorator classes and configuration.
        registry.reconfigure();
    }

    /**
     * verify if caching is enabled.
     *
     * @return enabled status
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * set caching enabled status.
     *
     * @param isEnabled new enabled status
     */
    private void setEnabled( boolean isEnabled ) {
        enabled = isEnabled;
    }

    /**
     * Return the current event channel
     * @return CacheChannel
     */
    public CacheChannel getEventChannel() {
        return eventChannel;
    }

    /**
     * Flush all caches currently in use
     */
    public void flushAllCaches() {
        log.debug("Flushing all connected and local caches");
        // Only caches handed out by getCache are flushed, each through its stored object, so a
        // BroadcastCache wrapper receives the flush too.
        for(Cache cache : cacheControllers.values()) {
            cache.flush();
        }
    }
}
