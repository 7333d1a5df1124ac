/*
 * Stand-in for the native wrapper that starts a process as a named service instance. That wrapper is
 * not part of this project, so no process here runs as a named instance.
 */
package com.telmerex.jni;

import com.telmerex.configuration.Configuration;

public class ServiceHandler {

    private ServiceHandler() {
    }

    /**
     * @return null: no named service instance, so a configured InstanceIdentifier attribute applies
     */
    public static String getInstanceIdentifier(Configuration configuration) {
        return null;
    }
}
