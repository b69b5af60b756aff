/*
 * The not-found case of ServiceConfigurationException, so callers can catch either one.
 */
package com.pb.spectrum.platform.server.config.api.service;

public class ServiceNotFoundConfigurationException extends ServiceConfigurationException {
    public ServiceNotFoundConfigurationException(String message) {
        super(message);
    }
}
