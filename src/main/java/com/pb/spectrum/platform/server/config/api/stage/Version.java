/*
 * Holds a stage version string, which toString returns unchanged, null included.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import java.io.Serializable;

/**
 * The version of a stage.
 */
public class Version implements Serializable {
    private String version;

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return version;
    }
}
