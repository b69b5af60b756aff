package com.pb.spectrum.platform.server.config.api.license;

/**
 * Gives the installed license.
 */
public interface LicenseConfigurationProvider {
    License getLicense() throws LicenseConfigurationException;
}
