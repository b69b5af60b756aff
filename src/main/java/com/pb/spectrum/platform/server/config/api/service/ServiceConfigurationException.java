/*
 * A checked exception for service configuration failures, built from either a message or a cause.
 */
package com.pb.spectrum.platform.server.config.api.service;

public class ServiceConfigurationException extends Exception {
    public ServiceConfigurationException(String message) {
        super(message);
    }

    public ServiceConfigurationException(Throwable cause) {
        super(cause);
    }
}
