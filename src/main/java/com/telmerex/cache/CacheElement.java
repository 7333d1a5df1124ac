package com.telmerex.cache;

import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Element object to store cache items
 */
public class CacheElement implements ObjectSizeProvider,  Comparable<CacheElement> {

    /**
     * The key is final because hashCode derives from it. It must be non-null, or hashCode throws a
     * NullPointerException.
     */
    private final Serializable key;
    private Object value;
    private static Logger log = LoggerFactory.getLogger(CacheElement.class);
    private int curSize;
    private int oldSize;
    private boolean updated;
    private boolean placeHolder;
    /**
     * This map is created lazily and keyed by the referring element. Because it is a WeakHashMap,
     * an entry disappears once its referring element is no longer strongly reachable.
     */
    private Map references = null;
    private CacheElement previous = null;
    private CacheElement next = null;
    /**
     * Time to live in seconds
     */
    public long maxLife = -1;

    /**
     * Idle time
     */
    public long idle = -1;

    /**
     * Creation time in milliseconds
     */
    public long creationTime = 0;

    /**
     * Last accessed time in milliseconds
     */
    public long lastAccessTime = 0;

    /**
     * If eternal set to true, the element will never expire
     */
    public boolean eternal = true;

    private boolean newElement = true;


    private Region region;

    /**
     * Constructor
     * @param key
     * @param value
     */
    public CacheElement(Serializable key, Object value) {
        this.key = key;
        updated = false;
        // Since updated is false here, oldSize takes curSize (0) and curSize becomes the first
        // calculated size.
        setValue(value);
        newElement = true;
    }

    /**
     * Get the object size in bytes for a value object
     * @param input
     * @return
     */
    int calcSize(Object input) {
        if (null == input) {
            log.trace("NULL element, size=0");
            return 0;
        }

        // These are fixed estimates, not measured sizes. Any type not listed counts as 8.
        if (input instanceof String) {
            return ObjectSize.sizeofString((String) input);
        } else if (input instanceof Integer) {
            return 4;
        } else if (input instanceof Double) {
            return 8;
        } else if (input instanceof Float) {
            return 4;
        } else if (input instanceof ObjectSizeProvider) {
            return ((ObjectSizeProvider) input).getObjectSize();
        } else if (input instanceof Collection) {
            int result = 0;
            for (Object item : (Collection) input) {
                result += calcSize(item);
            }
            return result;
        } else if (input instanceof Map) {
            int result = 0;
            Map map = (Map) input;
            for (Object keyItem : map.keySet()) {
                result += calcSize(keyItem);
                result += calcSize(map.get(keyItem));
            }
            return result;
        } else {
            return 8;
        }
    }


    /**
     * Calculates and returns the Object Size -- over all -- for the current CacheElement
     * @return int the calculated Object Size
     */
    int calculateSize() {
        // Every element carries a fixed overhead of 74. For example, an Integer key with a Double
        // value gives 74 + 4 + 8 = 86, and the same key with a null value gives 78.
        int size = 74;

        size += calcSize(key);

        if (value != null) {
            size += calcSize(value);
        }

        return size;
    }

    /**
     * Get the current object size in bytes
     * @return
     */
    @Override
    public int getObjectSize() {
        return curSize;
    }

    /**
     * Get the old object size in bytes
     * @return
     */
    int getOldObjectSize() {
        return oldSize;
    }

    /**
     * Check if this object is updated
     * @return boolean
     */
    boolean isUpdated() {
        return updated;
    }

    /**
     * Check if this object is a placeholder only
     * @return boolean
     */
    public boolean isPlaceHolder() {
        return placeHolder;
    }

    /**
     * Set if this object is a placeholder only
     */
    void setPlaceHolder(boolean placeHolder) {
        this.placeHolder = placeHolder;
    }

    /**
     * Internal method to reset the size of the object to its current size
     */
    void resetSize() {
        // Call this after the size change has been accounted for. The next setValue then records a
        // fresh oldSize.
        oldSize = curSize;
        updated = false;
    }

    /**
     * Add/set a value to this element
     *
     * @param value
     */
    public void setValue(Object value) {
        // A null value marks a placeholder. A non-null value does not clear that flag; only
        // setPlaceHolder(false) does.
        if (value == null) {
            setPlaceHolder(true);
        }
        this.value = value;
        // oldSize keeps the size from before the first unreset update. For example, going 86 -> 90
        // -> 100 leaves oldSize at 86 and curSize at 100 until resetSize.
        if (!updated) {
            oldSize = curSize;
            updated = true;
        }
        curSize = calculateSize();
    }

    /**
     * Retrieve a value from this element
     *
     * @return Object
     */
    public Object getValue() {
        return value;
    }

    /**
     * Get the key for this element
     *
     * @return
     */
    public Serializable getKey() {
        return key;
    }

    /**
     * Set the region for this element
     *
     * @param region
     */
    protected void setRegion(Region region) {
        this.region = region;
    }

    /**
     * Get the region this element is in
     *
     * @return Region
     */
    protected Region getRegion() {
        return region;
    }

    /**
     * Add a reference to an element that relies on this to answer cache requests
     *
     * @param referringElement
     * @param region
     * @param key
     */
    public synchronized void addReference(CacheElement referringElement, Region region, Serializable key) {
        if (references == null) {
            references = new WeakHashMap();
        }
        // Map keys compare by identity, because CacheElement.equals is identity. A second call for
        // the same referring element therefore replaces its Reference.
        references.put(referringElement, new Reference(region, key));
    }

    public synchronized boolean hasReferences() {
        return !(references == null || references.isEmpty());
    }

    /**
     * Returns an unmodifiable list of references to this element
     *
     * @return
     */
    public synchronized Iterator getReferences() {
        // This returns null when references were never added or were cleared, so callers must
        // check for null. The copy lets the caller iterate after the lock is released.
        if (references == null) {
            return null;
        } else {
            List copy = new ArrayList(references.values());
            return Collections.unmodifiableList(copy).iterator();
        }
    }

    /**
     * Clears all references to this element
     */
    public synchronized void clearReferences() {
        references = null;
    }


    /**
     * Setting a maximum life or an idle time turns the element non-eternal.
     */
    public void setMaxLifeTime(long maxLifeTime) {
        maxLife = maxLifeTime;
        eternal = false;
    }

    public long getMaxLifeTime() {
        return maxLife;
    }

    public void setIdleTime(long idle) {
        this.idle = idle;
        eternal = false;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreateTime() {
        creationTime = System.currentTimeMillis();
    }

    public long getIdleTime() {
        return idle;
    }

    public long getTimeToLive() {
        long now = System.currentTimeMillis();
        // maxLife is in seconds and the times are in milliseconds. For example, created at 10000
        // with maxLife 60 and now 40000 gives 10000 + 60000 - 40000 = 30000 ms left. A negative
        // result means the time has passed.
        return getCreationTime() + (getMaxLifeTime() * 1000) - now;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTimeNow() {
        lastAccessTime = System.currentTimeMillis();
    }

    public boolean getIsEternal() {
        return eternal;
    }

    public void setIsEternal(boolean isEternal) {
        eternal = isEternal;
    }

    public CacheElement getPrevious() {
        return previous;
    }

    public void setPrevious(CacheElement previous) {
        this.previous = previous;
    }

    public CacheElement getNext() {
        return next;
    }

    public void setNext(CacheElement next) {
        this.next = next;
    }

    public boolean isNewElement() {
        return newElement;
    }

    public void setNewElement(boolean newElement) {
        this.newElement = newElement;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is identity. Two elements with equal keys hash alike but are still different.
        return obj == this;
    }

    @Override
    public String toString() {
        StringBuilder sb= new StringBuilder();
        sb.append("[");
        sb.append("CacheElement");
        sb.append(" key=");
        sb.append(key);
        sb.append(", value=");
        sb.append(value);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public int compareTo(CacheElement o) {
        // This orders by lastAccessTime ascending, so the least recently accessed element sorts
        // first. For example, this=100 and o=200 gives -1.
        return -Long.valueOf(o.getLastAccessTime()).compareTo(getLastAccessTime());
    }


    /**
     * Class to store the mapping of a CacheElement
     */
    public class Reference {
        public Region region;
        public Serializable key;
        private int hashCode;

        public Reference(Region region, Serializable key) {
            this.region = region;
            this.key = key;

            // The hash is fixed at construction from the key plus 39 times the region hash.
            // Reassigning the public fields afterwards breaks hashing.
            hashCode = 0;
            if (key != null) {
                hashCode += key.hashCode();
            }
            if (region != null) {
                hashCode += (region.hashCode() * 39);
            }
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Reference) {
                Reference otherReference = (Reference) obj;
                return compareObjects(key, otherReference.key) && compareObjects(region, otherReference.region);
            } else {
                return false;
            }
        }

        private boolean compareObjects(Object object1, Object object2) {
            if (object1 == null) {
                return object2 == null;
            } else {
                return object1.equals(object2);
            }
        }
    }
}
