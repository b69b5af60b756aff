/*
 * Collects a process flow's runtime input and output locations, keyed by activity label. Both maps
 * keep labels in the order they were first set. Setting the same label again replaces its list
 * without moving it, and the getters return the live maps.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The runtime inputs and outputs of a process flow, by activity label.
 */
public class ProcessflowOptions {
    private final Map<String, List<ActivityInterfaceLocation>> inputs = new LinkedHashMap<>();
    private final Map<String, List<ActivityInterfaceLocation>> outputs = new LinkedHashMap<>();

    public void setInputs(String label, List<ActivityInterfaceLocation> locations) {
        inputs.put(label, locations);
    }

    public void setOutputs(String label, List<ActivityInterfaceLocation> locations) {
        outputs.put(label, locations);
    }

    public Map<String, List<ActivityInterfaceLocation>> getInputs() {
        return inputs;
    }

    public Map<String, List<ActivityInterfaceLocation>> getOutputs() {
        return outputs;
    }
}
