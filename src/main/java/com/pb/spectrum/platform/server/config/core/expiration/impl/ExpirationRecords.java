package com.pb.spectrum.platform.server.config.core.expiration.impl;

import com.g1.dcg.component.ExpirationInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What an expiry notice reports: the licensed modes and the data resources that expire within
 * their warning periods.
 */
public class ExpirationRecords {
    private final Collection<ExpirationInfo> licenseRecords = new ArrayList<>();
    private final Collection<ExpirationInfo> runtimeRecords = new ArrayList<>();

    public Collection<ExpirationInfo> getLicenseRecords() {
        return licenseRecords;
    }

    public Collection<ExpirationInfo> getRuntimeRecords() {
        return runtimeRecords;
    }
}
