package com.telmerex.cache;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caching policy that associates with each cache element a special list node.
 * The node contains "next" and "previous" references and is used to maintain a
 * two-sided list. The most recently used elements are placed on top of the
 * list. If the list size is exceeded, the last list element is removed.
 */

public class LRUPolicy extends Policy implements Configurable {
    private static Logger log = LoggerFactory.getLogger(LRUPolicy.class);

    /**
     * Size of LRU list (number of cache elements)
     */
    public static final String CONFIG_SIZE = "Size";

    /**
     * Memory size of LRU list
     */
    private static final String CONFIG_MEM_SIZE = "MemSize";

    /**
     * Region list size override
     */
    private static final String REGION_LIST_SIZE_PREFIX = "RegionSize:";

    /**
     * Region list memory size override
     */
    private static final String REGION_MEM_SIZE_PREFIX = "RegionMemSize:";

    /**
     * Default list size
     */
    private static final int DEFAULT_LIST_SIZE = 128;

    /**
     * Object size factor, above which an object exceeds maxMemSize to an extent
     * that it will never be cached
     */
    private static final double LARGE_OBJECT_FACTOR = 0.1;

    /**
     * The LRUModel class
     */
    private static class LRUModel {
        private CacheElement first = null;
        private CacheElement last = null;

        private int size = 0;
        private int maxSize = DEFAULT_LIST_SIZE;

        private long memSize = 0;
        private long maxMemSize = 0;

        /**
         * Check and report the consistency of the current LRU model
         * 
         * MUST BE CALLED IN THE CONTEXT OF:
         * 
         * synchronized(lruModel) ...
         */
        public boolean validateCacheSize() {
            int calcSize = 0;
            long calcMemSize = 0;
            for (CacheElement element = first; element != null; element = element.getNext()) {
                calcSize++;
                calcMemSize += element.getObjectSize();
            }

            boolean valid = true;

            log.debug("LRUModel: listSize = " + size + "  memSize = " + memSize);

            if (calcSize != size) {
                log.debug("LRUModel inconsistency: calculated listSize = " + calcSize);
                valid = false;
            }

            if (calcMemSize != memSize) {
                log.debug("LRUModel inconsistency: calculated memSize = " + calcMemSize);
                valid = false;
            }

            return valid;
        }
    }

    /**
     * Model shared across all regions
     */
    private static LRUModel globalLRUModel = new LRUModel();

    /**
     * Reference to lruModel used in this instance (may be a local model or a
     * reference to the global model)
     */
    private LRUModel lruModel = globalLRUModel;

    /**
     * Constructor
     */
    public LRUPolicy(Region region) {
        super(region);
        log.info("Creating LRU Policy for region " + region);
    }

    /**
     * Synchronizes on lruModel, so these reads are ordered with list updates.
     */
    long getMemSize() {
        synchronized (lruModel) {
            return lruModel.memSize;
        }
    }

    long getMaxMemSize() {
        synchronized (lruModel) {
            return lruModel.maxMemSize;
        }
    }

    /**
     * Processes put.
     */
    public void processPut(CacheElement element) {
        synchronized (lruModel) {
            // An element is treated as already listed if it is the head or has any link. A lone
            // element that is only last but not first would be re-added.
            if (lruModel.first == element || element.getNext() != null || element.getPrevious() != null) {
                // Update of existing element
                makeFirst(element);
                if (element.isUpdated()) {
                    // Only the size change is applied, then resetSize, so the next update measures
                    // from the new size.
                    lruModel.memSize += (element.getObjectSize() - element.getOldObjectSize());
                    element.resetSize();
                }
            }
            else {
                // Add new element
                int size = element.getObjectSize();

                // Zero means no memory limit. An oversized object is not listed; it becomes an
                // empty placeholder and no eviction runs.
                if (lruModel.maxMemSize != 0 && size > LARGE_OBJECT_FACTOR * lruModel.maxMemSize) {
                    log.debug("Object with size " + size + " is too large to cache");
                    element.setValue(null);
                    element.setPlaceHolder(true);
                    return;
                }

                addFirst(element);
                lruModel.size++;
                lruModel.memSize += size;
                element.resetSize();
            }

            if (log.isDebugEnabled()) {
                lruModel.validateCacheSize();
            }

            // Check list size
            if (lruModel.maxSize != 0 && lruModel.size > lruModel.maxSize) {
                log.debug("LRUPolicy.processPut: maximum list size exceeded");

                // Reduce list size
                for (int i = lruModel.size - lruModel.maxSize; i > 0; i--) {
                    if (lruModel.last == null) {
                        break;
                    }
                    else {
                        Region lastElementRegion = lruModel.last.getRegion();
                        lastElementRegion.getController().removeInternal(lruModel.last);
                    }
                }
                log.debug("LRUPolicy.processPut: reduced list size to " + lruModel.size);
            }

            // Check memory size
            if (lruModel.maxMemSize != 0 && lruModel.memSize > lruModel.maxMemSize) {
                log.debug("LRUPolicy.processPut: maximum memory size exceeded");

                // Reduce memory size
                int n = lruModel.size;

                for (int i = 0; i < n; i++) {
                    if (lruModel.memSize <= lruModel.maxMemSize) {
                        break;
                    }

                    if (lruModel.last == null) {
                        break;
                    }
                    else {
                        Region lastElementRegion = lruModel.last.getRegion();
                        lastElementRegion.getController().removeInternal(lruModel.last);
                    }
                }
                log.debug("LRUPolicy.processPut: reduced memory size to " + lruModel.memSize);
            }
        }
    }

    /**
     * Processes get.
     */
    public void processGet(CacheElement element) {
        makeFirst(element);
    }

    /**
     * Processes remove.
     */
    public boolean processRemove(CacheElement element, boolean removeNonLocal) {
        // Always returns true. The element becomes an empty placeholder even if it was not in the
        // list.
        if (element != null) {
            synchronized (lruModel) {
                if (removeNode(element)) {
                    lruModel.size--;
                    // Subtracts the old size. This relies on resetSize having run after the last
                    // put.
                    lruModel.memSize -= element.getOldObjectSize();
                }
                element.setValue(null);
                element.setPlaceHolder(true);
            }
        }
        return true;
    }

    /**
     * Processes flush.
     */
    public void processFlush() {
        // The elements are unlinked, then the model's head, tail and counters are cleared. In the
        // global model this clears the list for every region.
        synchronized (lruModel) {
            for (CacheElement element = lruModel.first, next; element != null; element = next) {
                next = element.getNext();
                element.setPrevious(null);
                element.setNext(null);
            }
            lruModel.first = null;
            lruModel.last = null;
            lruModel.size = 0;
            lruModel.memSize = 0;
        }
    }

    /**
     * Removes node.
     * 
     * @param element
     *            Node to remove.
     * @return True if removed successfully.
     */
    private boolean removeNode(CacheElement element) {
        if (log.isDebugEnabled()) {
            log.debug("Removing node with key " + element.getKey());
        }

        synchronized (lruModel) {
            if (element.getNext() == null) {
                // An unlinked element that is neither first nor last is not in the list, so false
                // tells the caller not to adjust the counters.
                if (element.getPrevious() == null) {
                    if ((element == lruModel.first) && (element == lruModel.last))
                        lruModel.first = lruModel.last = null;
                    else if ((element == lruModel.first) || (element == lruModel.last)) {
                    }
                    else
                        return false;
                }
                else {
                    element.getPrevious().setNext(null);
                    lruModel.last = element.getPrevious();
                    element.setPrevious(null);
                }
            }
            else if (element.getPrevious() == null) {
                lruModel.first = element.getNext();
                lruModel.first.setPrevious(null);
                element.setNext(null);
            }
            else {
                element.getPrevious().setNext(element.getNext());
                element.getNext().setPrevious(element.getPrevious());
                element.setPrevious(null);
                element.setNext(null);
            }
            return true;
        }
    }

    /**
     * Add node as first.
     * 
     * @param element
     *            Node to add.
     */
    private void addFirst(CacheElement element) {
        synchronized (lruModel) {
            // Important! Entry must know its region for removal
            element.setRegion(this.region);

            if (lruModel.last == null)
                lruModel.last = element;
            else {
                lruModel.first.setPrevious(element);
                element.setNext(lruModel.first);
            }
            lruModel.first = element;
        }
    }

    public void makeFirst(CacheElement element) {
        synchronized (lruModel) {
            // A null previous also covers elements not in the list at all. For those this is a
            // no-op.
            if (element.getPrevious() == null) // Already first
                return;
            else {
                element.getPrevious().setNext(element.getNext());
                if (element.getNext() == null) {
                    lruModel.last = element.getPrevious();
                    lruModel.last.setNext(null);
                }
                else
                    element.getNext().setPrevious(element.getPrevious());

                if (lruModel.first != null) {
                    lruModel.first.setPrevious(element);
                    element.setNext(lruModel.first);
                }
                element.setPrevious(null);
                this.lruModel.first = element;
            }
        }
    }

    /**
     * Configure LRUPolicy
     * 
     * @param configuration
     *            Policy configuration
     */
    public void configure(Configuration configuration) throws ConfigurationException {
        if (log.isDebugEnabled()) {
            log.debug("Configuring LRU Policy for region " + region);
        }

        // Configure global LRU model
        configureGlobalLRUModel(configuration);

        String regionName = region.getName();
        if (regionName != null) {
            // Is it possibly to override list and memory size for a particular
            // region?
            LRUModel localModel = configureLocalLRUModel(configuration, regionName);
            if (localModel != null) {
                // Reconfigure LRU model to local model
                synchronized (lruModel) {
                    lruModel = localModel;
                }
            }
        }
    }

    /**
     * Configure LRUPolicy
     * 
     * @param configuration
     *            Policy configuration
     * @exception ConfigurationException
     *                Configuration problem
     */
    private void configureGlobalLRUModel(Configuration configuration) throws ConfigurationException {
        // Compute list size and memory size taking default values into account
        int listSize = configuration.getParameterValueAsInt(CONFIG_SIZE, 0);
        if (listSize < 0)
            listSize = 0;

        long memSize = getMemorySize(configuration, CONFIG_MEM_SIZE);
        if (memSize < 0)
            memSize = 0;

        // When neither limit is given, the list is capped at 128 elements. If only MemSize is set,
        // the list size stays 0, meaning unlimited.
        if (listSize == 0 && memSize == 0)
            listSize = DEFAULT_LIST_SIZE;

        // Update sizes only when they changed
        if (globalLRUModel.maxSize != listSize || globalLRUModel.maxMemSize != memSize) {
            globalLRUModel.maxSize = listSize;
            globalLRUModel.maxMemSize = memSize;

            if (log.isDebugEnabled()) {
                log.debug("List size of global LRU Policy = " + listSize);
                log.debug("Memory size of global LRU Policy = " + (memSize / 1024) + "K");
            }
        }
    }

    /**
     * Try to find attributes for new local LRU model
     * 
     * @param configuration
     * @param regionName
     * @return the local model, or null if no region specific sizes are configured
     * @throws ConfigurationException
     */
    private LRUModel configureLocalLRUModel(Configuration configuration, String regionName)
            throws ConfigurationException {
        // Compute list size and memory size taking default values into account
        int listSize = configuration.getParameterValueAsInt(REGION_LIST_SIZE_PREFIX + regionName, 0);
        if (listSize < 0)
            listSize = 0;

        long memSize = getMemorySize(configuration, REGION_MEM_SIZE_PREFIX + regionName);
        if (memSize < 0)
            memSize = 0;

        LRUModel model = null;
        // A local model is created only when at least one region-specific value is positive. With
        // both at zero or absent, the region keeps the global model.
        if (listSize != 0 || memSize != 0) {
            model = new LRUModel();
            model.maxSize = listSize;
            model.maxMemSize = memSize;

            if (log.isDebugEnabled()) {
                log.debug("List size of LRU Policy for region " + regionName + " = " + listSize);
                log.debug("Memory size of LRU Policy for region " + regionName + " = " + (memSize / 1024) + "K");
            }
        }

        return model;
    }

    /**
     * Get memory (in bytes) specified by the parameter
     * 
     * @param configuration
     *            Configuration
     * @param parameter
     *            Parameter name
     * @return Memory size or negative number if parameter is not specified
     * @exception ConfigurationException
     *                Configuration problem
     */
    private long getMemorySize(Configuration configuration, String parameter) throws ConfigurationException {
        String text = configuration.getParameterValue(parameter, null);
        if (text == null)
            return -1;

        long size = convertToMemSize(text);
        if (size >= 0)
            return size;

        String message = "Incorrect memory specification: " + parameter + " = " + text;
        throw new ConfigurationException(message);
    }

    /**
     * Convert memory size into a number of bytes Size format: number followed
     * by a unit (k - kilobyte, mb - megabyte)
     * 
     * @param text
     *            Memory size
     * @return Memory size or negative number if the text is invalid
     */
    private long convertToMemSize(String text) {
        // Requires digits followed by a unit, so a bare "512" is rejected. "  10 mb " gives
        // 10485760.
        Pattern pattern = Pattern.compile("\\s*(\\d+)\\s*(\\w+)\\s*");
        Matcher matcher = pattern.matcher(text);

        if (matcher.matches()) {
            // Get a number of units
            String valueString = matcher.group(1);
            long value;
            try {
                value = Long.parseLong(valueString);
            }
            catch (NumberFormatException e) {
                log.error("Not a long: " + valueString);
                return -1;
            }

            String units = matcher.group(2);
            return convertToMemSize(value, units);
        }
        else {
            log.error("Incorrect memory format: " + text);
            return -1;
        }
    }

    /**
     * Convert memory size into a number of bytes (k - kilobyte, mb - megabyte)
     * 
     * @param value
     *            Number of units
     * @param units
     *            Memory units
     * @return Memory size or negative number if the units are unknown
     */
    private long convertToMemSize(long value, String units) {
        // Units are matched without regard to case. Large values can overflow the multiplication
        // without any check.
        if ("k".equalsIgnoreCase(units) || "kb".equalsIgnoreCase(units))
            return value * 1024;
        else if ("m".equalsIgnoreCase(units) || "mb".equalsIgnoreCase(units))
            return value * 1024 * 1024;
        else {
            log.error("Unknown memory units: " + units);
            return -1;
        }
    }
}
