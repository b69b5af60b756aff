package com.pb.spectrum.platform.server.config.core.dataflow.persistence.impl;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.flow.PersistentFlowVersion;

/**
 * One stored version of a dataflow (the current saved one or a committed one).
 */
@NodeEntity(name = "platform_DataflowVersion")
public class PersistentDataflowVersion extends PersistentFlowVersion<DataflowVersionDefinition> {
    public PersistentDataflowVersion(DataflowVersionDefinition definition) {
        super(definition.getId(), definition.getName(), definition);
    }
}
