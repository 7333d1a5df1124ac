package com.telmerex.configuration;

/**
 * An object that is set up from a Configuration.
 */
public interface Configurable {

    /**
     * Throws ConfigurationException when a required element or attribute is absent or a number
     * cannot be parsed.
     */
    void configure(Configuration configuration) throws ConfigurationException;
}
