package com.pb.spectrum.platform.server.config.core.license.impl.key;

/**
 * Names an existing feature of the license in a license key.
 */
public class FeatureRef {
    private final String name;

    public FeatureRef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
