// Stands in for the runtime's side of the license (LicenseRuntimePublisher): keeps the last license
// published; a use of a usage restriction is reported back to the license manager as the runtime's
// would be.
package com.pb.spectrum.platform.server.stubs.runtime;

import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.UsageRestrictionUpdate;
import com.pb.spectrum.platform.server.config.core.license.LicenseConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.license.LicenseRuntimePublisher;

import java.util.Date;

public class InMemoryLicenseRuntime implements LicenseRuntimePublisher {
    private volatile License published;
    private LicenseConfigurationManager licenseConfigurationManager;

    public void setLicenseConfigurationManager(LicenseConfigurationManager licenseConfigurationManager) {
        this.licenseConfigurationManager = licenseConfigurationManager;
    }

    @Override
    public void updateLicense(License license) {
        published = license;
    }

    public License getPublished() {
        return published;
    }

    /** Reports count uses of the usage restriction with this id, as the runtime does when a mode is used. */
    public void use(String restrictionId, long count) {
        licenseConfigurationManager.updateRestriction(new UsageRestrictionUpdate(restrictionId, new Date(), count));
    }
}
