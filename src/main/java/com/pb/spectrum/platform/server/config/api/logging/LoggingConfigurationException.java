package com.pb.spectrum.platform.server.config.api.logging;

/**
 * Thrown when a logging configuration cannot be stored or published.
 */
public class LoggingConfigurationException extends Exception {
    public LoggingConfigurationException(String message) {
        super(message);
    }

    public LoggingConfigurationException(Throwable cause) {
        super(cause);
    }
}
