/*
 * Runs a Runnable on a thread whose run method catches any Throwable that escapes it and logs it
 * at error level with the thread's name, so the thread ends without passing the throwable on.
 */
package com.telmerex.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that logs the throwable that ends it.
 */
public class LoggingThread extends Thread {

    private static Logger log = LoggerFactory.getLogger(LoggingThread.class);

    public LoggingThread(Runnable runnable) {
        super(runnable);
    }

    public LoggingThread(Runnable runnable, String name) {
        super(runnable, name);
    }

    @Override
    public void run() {
        try {
            super.run();
        } catch (Throwable t) {
            log.error("Thread " + getName() + " ended by an unexpected error", t);
        }
    }
}
