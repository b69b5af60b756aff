package com.pb.spectrum.platform.server.common.cluster;

import java.io.Serializable;

/**
 * Identifies one server (node) of the cluster.
 */
public class AgentRuntimeIdentifier implements Serializable {
    private final String id;

    public AgentRuntimeIdentifier(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
