package com.telmerex.configuration;

/**
 * A configuration lacks a required part or holds a value that cannot be used.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Used with the NumberFormatException as cause when a value is not a number.
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
