package com.pb.spectrum.api.metadata.connection;

/**
 * Thrown when a resource connection cannot be created, found or changed.
 */
public class ResourceConnectionException extends Exception {
    public ResourceConnectionException(String message) {
        super(message);
    }

    public ResourceConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceConnectionException(Throwable cause) {
        super(cause);
    }
}
