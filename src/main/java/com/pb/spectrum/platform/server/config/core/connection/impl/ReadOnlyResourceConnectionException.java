package com.pb.spectrum.platform.server.config.core.connection.impl;

import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;

/**
 * Thrown when a read-only connection is to be deleted.
 */
public class ReadOnlyResourceConnectionException extends ResourceConnectionConfigurationException {
    public ReadOnlyResourceConnectionException(String message) {
        super(message);
    }
}
