package com.pb.spectrum.platform.server.config.core.license.impl.key;

/**
 * Names an existing restriction of the license in a license key.
 */
public class RestrictionRef {
    private final String name;

    public RestrictionRef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
