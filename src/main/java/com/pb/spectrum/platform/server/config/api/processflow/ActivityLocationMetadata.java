package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

/**
 * A named input or output that an activity type declares.
 */
public class ActivityLocationMetadata implements Serializable {
    private String name;

    public ActivityLocationMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
