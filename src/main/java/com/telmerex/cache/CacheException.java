package com.telmerex.cache;

/**
 * Failure while processing a cache operation or delivering a cache event.
 */
public class CacheException extends Exception {

    private static final long serialVersionUID = 1L;

    public CacheException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is not lost.
     */
    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
