/*
 * A read-only lookup of stage metadata: all stages, one stage by name or by its definition inside
 * a dataflow, and the servers that offer a named stage.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;

import java.util.Collection;
import java.util.Set;

/**
 * Describes the stages available on the system.
 */
public interface StageDescriptorProvider {
    Collection<StageMetadata> getStages();

    StageMetadata getStage(String name);

    StageMetadata getStage(DataflowStageDefinition dataflowStageDefinition);

    Set<ServerDefinition> getStageServers(String name);
}
