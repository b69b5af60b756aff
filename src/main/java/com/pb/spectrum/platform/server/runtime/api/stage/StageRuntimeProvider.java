/*
 * Answers queries about the stages the runtime can run: their metadata in full or by name, and
 * which servers offer a stage. It also checks whether a name is free, whether a stage is a
 * subflow, and whether a dataflow stage may be overwritten.
 */
package com.pb.spectrum.platform.server.runtime.api.stage;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;

import java.util.Collection;
import java.util.Set;

/**
 * The stages the runtime can run.
 */
public interface StageRuntimeProvider {
    Collection<StageMetadata> getStages();

    StageMetadata getStage(String name);

    Set<ServerDefinition> getServersForStage(String name);

    boolean isStageNameAvailable(String name);

    boolean isSubflowStage(String name);

    boolean isOverwritableStage(DataflowStageDefinition stage);
}
