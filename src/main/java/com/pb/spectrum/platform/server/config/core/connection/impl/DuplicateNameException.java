package com.pb.spectrum.platform.server.config.core.connection.impl;

import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;

/**
 * Thrown when a connection of the same name and type exists already.
 */
public class DuplicateNameException extends ResourceConnectionConfigurationException {
    public DuplicateNameException(String message) {
        super(message);
    }
}
