package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

/**
 * Thrown when a license or license key cannot be written to or read from XML.
 */
public class LicenseMarshallException extends LicenseConfigurationException {
    public LicenseMarshallException(String message) {
        super(message);
    }

    public LicenseMarshallException(Throwable cause) {
        super(cause);
    }

    public LicenseMarshallException(String message, Throwable cause) {
        super(message, cause);
    }
}
