package com.pb.spectrum.api.metadata.activity;

import com.g1.dcg.activity.ActivityLocation;

import java.util.Collection;

/**
 * A stored process-flow activity (by its vertex id) and its inputs and outputs, as handed to the
 * metadata persisters.
 */
public class ProcessFlowActivityInfo {
    private final String id;
    private final Collection<ActivityLocation> inputLocations;
    private final Collection<ActivityLocation> outputLocations;

    public ProcessFlowActivityInfo(String id, Collection<ActivityLocation> inputLocations,
            Collection<ActivityLocation> outputLocations) {
        this.id = id;
        this.inputLocations = inputLocations;
        this.outputLocations = outputLocations;
    }

    public String getId() {
        return id;
    }

    public Collection<ActivityLocation> getInputLocations() {
        return inputLocations;
    }

    public Collection<ActivityLocation> getOutputLocations() {
        return outputLocations;
    }
}
