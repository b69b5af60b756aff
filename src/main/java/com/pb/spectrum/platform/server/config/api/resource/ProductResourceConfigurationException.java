/*
 * A checked exception for DB-resource configuration failures.
 */
package com.pb.spectrum.platform.server.config.api.resource;

/**
 * Thrown when a DB resource cannot be configured.
 */
public class ProductResourceConfigurationException extends Exception {
    public ProductResourceConfigurationException(String message) {
        super(message);
    }

    public ProductResourceConfigurationException(Throwable cause) {
        super(cause);
    }

    /**
     * Takes the cause first and the message second, the reverse of the order in Exception's own
     * constructor.
     */
    public ProductResourceConfigurationException(Throwable cause, String message) {
        super(message, cause);
    }
}
