/*
 * Puts resource connection setup failures under ResourceConnectionException, so code that catches
 * that base type also catches these. Each constructor only passes its message, its cause, or both
 * to the superclass.
 */
package com.pb.spectrum.platform.server.config.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;

/**
 * Thrown when a resource connection definition or registration cannot be configured.
 */
public class ResourceConnectionConfigurationException extends ResourceConnectionException {
    public ResourceConnectionConfigurationException(String message) {
        super(message);
    }

    public ResourceConnectionConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceConnectionConfigurationException(Throwable cause) {
        super(cause);
    }
}
