package com.pb.spectrum.platform.server.config.core.dataflow.persistence.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.io.Serializable;

/**
 * One stored version of a dataflow (the current saved one or a committed one).
 */
@NodeEntity(name = "platform_DataflowVersion")
public class PersistentDataflowVersion implements Serializable {
    @Id
    private String id;
    private String name;
    private DataflowVersionDefinition definition;

    public PersistentDataflowVersion() {
    }

    public PersistentDataflowVersion(DataflowVersionDefinition definition) {
        this.id = definition.getId();
        this.name = definition.getName();
        this.definition = definition;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DataflowVersionDefinition getDefinition() {
        return definition;
    }
}
