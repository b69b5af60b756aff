/*
 * Register and unregister pairs for transitions, split two ways: impact analysis versus lineage,
 * and head versus tail of a walk, giving four slots. Each call passes a relationship transition,
 * an inclusion and any number of labels.
 */
package com.pb.spectrum.platform.server.config.api.metadata.graph;

import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.Transitions.RelationshipTransition;

/**
 * Keeps the transitions that steer the impact-analysis and lineage walks over the metadata graph,
 * at the head and at the tail of a walk.
 */
public interface MetadataGraphProvider {
    /**
     * The labels parameter is varargs, so it may be empty or omitted.
     */
    void registerHeadImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void registerTailImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void unregisterHeadImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void unregisterTailImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void registerHeadLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void registerTailLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void unregisterHeadLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void unregisterTailLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);
}
