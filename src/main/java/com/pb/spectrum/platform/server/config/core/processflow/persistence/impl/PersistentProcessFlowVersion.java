package com.pb.spectrum.platform.server.config.core.processflow.persistence.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;

import java.io.Serializable;

/**
 * One stored version of a process flow (the current saved one or a committed one).
 */
@NodeEntity(name = "platform_ProcessFlowVersion")
public class PersistentProcessFlowVersion implements Serializable {
    @Id
    private String id;
    private String name;
    private ProcessFlowVersionDefinition definition;

    public PersistentProcessFlowVersion() {
    }

    public PersistentProcessFlowVersion(ProcessFlowVersionDefinition definition) {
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

    public ProcessFlowVersionDefinition getDefinition() {
        return definition;
    }
}
