package com.pb.spectrum.platform.server.config.core.flow;

import java.io.Serializable;

/**
 * Summary of a stored flow (dataflow or process flow), identified by its name.
 */
public abstract class FlowDescriptor implements Serializable {
    private final String id;
    private final String name;

    protected FlowDescriptor(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
