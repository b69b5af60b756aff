package com.pb.spectrum.platform.server.runtime.api.license;

import com.pb.spectrum.platform.server.config.api.license.License;

/**
 * Hands the current license to the runtime, which enforces it.
 */
public interface LicenseRuntimePublisher {
    void updateLicense(License license);
}
