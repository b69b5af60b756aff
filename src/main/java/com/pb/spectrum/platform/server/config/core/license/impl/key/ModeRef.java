package com.pb.spectrum.platform.server.config.core.license.impl.key;

/**
 * Names an existing mode of the license in a license key.
 */
public class ModeRef {
    private final String name;

    public ModeRef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
