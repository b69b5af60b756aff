package com.pb.spectrum.platform.server.config.core.flow;

import com.pb.spectrum.api.persistence.Id;

import java.io.Serializable;

/**
 * One stored version of a flow (the current saved one or a committed one), by version id and flow
 * name. Each subclass names its vertex.
 */
public abstract class PersistentFlowVersion<V> implements Serializable {
    @Id
    private String id;
    private String name;
    private V definition;

    protected PersistentFlowVersion(String id, String name, V definition) {
        this.id = id;
        this.name = name;
        this.definition = definition;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public V getDefinition() {
        return definition;
    }
}
