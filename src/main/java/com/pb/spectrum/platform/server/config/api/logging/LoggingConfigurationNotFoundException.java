package com.pb.spectrum.platform.server.config.api.logging;

/**
 * Thrown when no logging configuration has the given name.
 */
public class LoggingConfigurationNotFoundException extends LoggingConfigurationException {
    public LoggingConfigurationNotFoundException(String message) {
        super(message);
    }
}
