package com.pb.spectrum.platform.server.config.api.expiration;

/**
 * Thrown when expiry settings cannot be read or stored, or a notice cannot be sent.
 */
public class ExpirationConfigurationException extends Exception {
    public ExpirationConfigurationException(Throwable cause) {
        super(cause);
    }
}
