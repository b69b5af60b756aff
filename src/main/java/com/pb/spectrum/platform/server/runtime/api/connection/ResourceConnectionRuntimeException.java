package com.pb.spectrum.platform.server.runtime.api.connection;

/**
 * Thrown when the runtime cannot apply a change of a resource connection.
 */
public class ResourceConnectionRuntimeException extends Exception {
    public ResourceConnectionRuntimeException(Throwable cause) {
        super(cause);
    }
}
