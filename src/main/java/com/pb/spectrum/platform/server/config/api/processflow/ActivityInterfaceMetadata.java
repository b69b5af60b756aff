/*
 * An activity type's declared inputs and outputs as two lists, both empty at first; the getters
 * return the lists themselves, so entries are added through them.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The inputs and outputs an activity type declares.
 */
public class ActivityInterfaceMetadata implements Serializable {
    private List<ActivityLocationMetadata> inputs = new ArrayList<>();
    private List<ActivityLocationMetadata> outputs = new ArrayList<>();

    public List<ActivityLocationMetadata> getInputs() {
        return inputs;
    }

    public List<ActivityLocationMetadata> getOutputs() {
        return outputs;
    }
}
