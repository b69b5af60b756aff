/*
 * Carries a stored connection's id, name, type and options to the metadata persisters as one
 * serializable value. The fields are final, but the options map is kept as passed rather than
 * copied, so a caller's later changes to it show through getOptions.
 */
package com.pb.spectrum.api.metadata.connection.config;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.io.Serializable;
import java.util.Map;

/**
 * A stored resource connection as the metadata persisters see it.
 */
public class ResourceConnectionInfo implements Serializable {
    private final String id;
    private final String name;
    private final ResourceConnectionType type;
    private final Map<String, Serializable> options;

    public ResourceConnectionInfo(String id, String name, ResourceConnectionType type, Map<String, Serializable> options) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ResourceConnectionType getType() {
        return type;
    }

    public Map<String, Serializable> getOptions() {
        return options;
    }
}
