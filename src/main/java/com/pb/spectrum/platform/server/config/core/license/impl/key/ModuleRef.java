package com.pb.spectrum.platform.server.config.core.license.impl.key;

/**
 * Names an existing module of the license in a license key.
 */
public class ModuleRef {
    private final String name;

    public ModuleRef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
