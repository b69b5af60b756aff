package com.pb.spectrum.platform.server.config.api.license;

/**
 * Thrown when the license cannot be read, changed or stored.
 */
public class LicenseConfigurationException extends Exception {
    public LicenseConfigurationException(String message) {
        super(message);
    }

    public LicenseConfigurationException(Throwable cause) {
        super(cause);
    }

    public LicenseConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
