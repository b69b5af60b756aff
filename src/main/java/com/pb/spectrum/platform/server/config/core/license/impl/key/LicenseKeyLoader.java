package com.pb.spectrum.platform.server.config.core.license.impl.key;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import java.net.URL;

/**
 * Loads a license key file. A key may change the license only once it is known to be authentic,
 * and this server has no means of authenticating one: no verification key and no vendor key format
 * ship with it. So every key is refused, before anything of it is read.
 */
public class LicenseKeyLoader {
    public LicenseKey loadLicenseKey(URL keyFileUrl) throws LicenseConfigurationException {
        throw new LicenseConfigurationException("License key " + keyFileUrl
            + " refused: it cannot be authenticated");
    }
}
