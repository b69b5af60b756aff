package com.pb.spectrum.platform.server.config.core.license;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.license.RestrictionUpdate;

import java.net.URL;

/**
 * Keeps the server's license: shows it, applies license keys and counts the restricted uses the
 * runtime reports.
 */
public interface LicenseConfigurationManager extends LicenseConfigurationProvider {
    String getLicenseXML() throws LicenseConfigurationException;

    void deployLicenseKey(URL keyFileUrl) throws LicenseConfigurationException;

    void updateRestriction(RestrictionUpdate restrictionUpdate);
}
