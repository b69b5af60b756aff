package com.pb.spectrum.platform.server.config.api.connection;

import java.io.Serializable;

/**
 * An option that the connections of a type take; a masked option (a password) is stored hidden.
 */
public class PropertyMetadata implements Serializable {
    private final String name;
    private final boolean masked;

    public PropertyMetadata(String name, boolean masked) {
        this.name = name;
        this.masked = masked;
    }

    public String getName() {
        return name;
    }

    public boolean getMasked() {
        return masked;
    }
}
