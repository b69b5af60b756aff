package com.pb.spectrum.platform.server.config.core.license.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.platform.server.config.api.license.License;

import java.io.Serializable;

/**
 * The stored license, the only one, under id "1". The license is stored as encrypted XML through
 * LicenseFieldConverter.
 */
@NodeEntity(name = "LicenseConfiguration")
public class LicenseConfiguration implements Serializable {
    @Id
    private String id = "1";
    @Property(name = "license", converter = LicenseFieldConverter.class)
    private License license;

    public LicenseConfiguration(License license) {
        this.license = license;
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }
}
