package com.pb.spectrum.platform.server.runtime.api.logging;

/**
 * Thrown when the runtime cannot take a logging configuration.
 */
public class LoggingRuntimeException extends Exception {
    public LoggingRuntimeException(String message) {
        super(message);
    }
}
