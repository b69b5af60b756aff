package com.pb.spectrum.platform.server.config.core.processflow.persistence.impl;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.flow.PersistentFlowVersion;

/**
 * One stored version of a process flow (the current saved one or a committed one).
 */
@NodeEntity(name = "platform_ProcessFlowVersion")
public class PersistentProcessFlowVersion extends PersistentFlowVersion<ProcessFlowVersionDefinition> {
    public PersistentProcessFlowVersion(ProcessFlowVersionDefinition definition) {
        super(definition.getId(), definition.getName(), definition);
    }
}
