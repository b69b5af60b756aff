// Stands in for the metadata graph's walk rules (MetadataGraphProvider): the transitions that steer
// the impact-analysis and lineage walks are kept in memory, by walk and end, as their path strings.
// No walk is run here.
package com.pb.spectrum.platform.server.stubs.connection;

import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.Transitions.RelationshipTransition;
import com.pb.spectrum.platform.server.config.api.metadata.graph.MetadataGraphProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class InMemoryMetadataGraph implements MetadataGraphProvider {
    private final Map<String, List<String>> transitions = new ConcurrentHashMap<>();

    /**
     * @param set "HeadImpactAnalysis", "TailImpactAnalysis", "HeadLineage" or "TailLineage"
     * @return the transitions of the set, as "path Include|Exclude [labels]"
     */
    public List<String> getTransitions(String set) {
        return Collections.unmodifiableList(transitions.getOrDefault(set, Collections.<String>emptyList()));
    }

    private void register(String set, RelationshipTransition transition, Inclusion inclusion, String... labels) {
        transitions.computeIfAbsent(set, k -> new CopyOnWriteArrayList<>()).add(entry(transition, inclusion, labels));
    }

    private void unregister(String set, RelationshipTransition transition, Inclusion inclusion, String... labels) {
        transitions.getOrDefault(set, Collections.<String>emptyList()).remove(entry(transition, inclusion, labels));
    }

    private static String entry(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        return transition.path() + " " + inclusion + " " + Arrays.toString(labels);
    }

    @Override
    public void registerHeadImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        register("HeadImpactAnalysis", transition, inclusion, labels);
    }

    @Override
    public void registerTailImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        register("TailImpactAnalysis", transition, inclusion, labels);
    }

    @Override
    public void unregisterHeadImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        unregister("HeadImpactAnalysis", transition, inclusion, labels);
    }

    @Override
    public void unregisterTailImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        unregister("TailImpactAnalysis", transition, inclusion, labels);
    }

    @Override
    public void registerHeadLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        register("HeadLineage", transition, inclusion, labels);
    }

    @Override
    public void registerTailLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        register("TailLineage", transition, inclusion, labels);
    }

    @Override
    public void unregisterHeadLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        unregister("HeadLineage", transition, inclusion, labels);
    }

    @Override
    public void unregisterTailLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        unregister("TailLineage", transition, inclusion, labels);
    }
}
