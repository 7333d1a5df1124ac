package com.telmerex.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the number of elements and memory size of an LRU model
 */
public class LRUModel {

    private Logger log = LoggerFactory.getLogger(LRUModel.class);
    private ReentrantLock lock = new ReentrantLock();

    public static final int DEFAULT_LIST_SIZE = 128;

    private int size = 0;
    private int maxSize = DEFAULT_LIST_SIZE;

    private long memSize = 0;
    private long maxMemSize = 0;

    /**
     * A concurrent queue, so add, remove and iteration need no lock. It is not guarded by the lock
     * that protects size and memSize, so the counters can briefly disagree with the queue
     * contents.
     */
    private Queue<CacheElement> cachedElements = new ConcurrentLinkedQueue<CacheElement>();

    /**
     * @param max_size
     * @param max_mem_size
     */
    public LRUModel(int max_size, long max_mem_size) {
        maxSize = max_size;
        maxMemSize = max_mem_size;
    }

    /**
     * Default constructor using the default list size and no memory limit
     */
    public LRUModel() {
        maxSize = DEFAULT_LIST_SIZE;
        maxMemSize = 0;
    }

    public int getSize() {
        lock.lock();

        try {
            return size;
        }
        finally {
            lock.unlock();
        }
    }

    public void setSize(int size) {
        lock.lock();

        try {
            this.size = size;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Only the counter changes. Callers must keep it in step with addCacheElement and
     * removeCacheElement themselves.
     */
    public void incrementSize(int by) {
        changeSize(by, true);
    }

    public void decrementSize(int by) {
        changeSize(by, false);
    }

    private void changeSize(int by, boolean increment) {
        lock.lock();

        try {
            if (increment) {
                size += by;
            }
            else {
                size -= by;
            }
        }
        finally {
            lock.unlock();
        }
    }

    public long getMemSize() {
        lock.lock();

        try {
            return memSize;
        }
        finally {
            lock.unlock();
        }
    }

    public void setMemSize(long memSize) {
        lock.lock();

        try {
            this.memSize = memSize;
        }
        finally {
            lock.unlock();
        }
    }

    public void incrementMemSize(long by) {
        changeMemSize(by, true);
    }

    public void decrementMemSize(long by) {
        changeMemSize(by, false);
    }

    /**
     * No bounds are checked. Decrementing by more than was added leaves memSize negative.
     */
    public void changeMemSize(long by, boolean increment) {
        lock.lock();
        try {
            if (increment) {
                memSize += by;
            }
            else {
                memSize -= by;
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * @return the maxSize
     */
    public int getMaxSize() {
        // The limits are read and written without the lock, unlike size and memSize.
        return maxSize;
    }

    /**
     * @return the maxMemSize
     */
    public long getMaxMemSize() {
        return maxMemSize;
    }

    /**
     * @param maxSize
     *            the maxSize to set
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * @param maxMemSize
     *            the maxMemSize to set
     */
    public void setMaxMemSize(long maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    /**
     * Removes a cache element from the list in here
     * 
     * @param element
     * @return true if the element was removed, false if not.
     */
    public boolean removeCacheElement(CacheElement element) {
        return cachedElements.remove(element);
    }

    /**
     * Add a cache element to this class
     * 
     * @param element
     */
    public void addCacheElement(CacheElement element) {
        cachedElements.add(element);
    }

    /**
     * Returns an Iterator on the list
     */
    public Iterator<CacheElement> iterator() {
        return cachedElements.iterator();
    }

    /**
     * Returns a copy of the list
     */
    public List<CacheElement> getWeakListCopy() {
        // A point-in-time snapshot. Later changes to the queue do not show up in it.
        return new ArrayList<>(cachedElements);
    }

    /**
     * Check and report the consistency of the current LRU model
     * 
     */
    public boolean validateCacheSize() {
        int calcSize = 0;
        long calcMemSize = 0;

        for (CacheElement element : cachedElements) {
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
