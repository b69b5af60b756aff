/*
 * Holds a channel's field transformers in order, in a list that starts empty and can only be
 * filled through its getter.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A connection between two stage ports.
 */
public class DataflowChannelDefinition implements Serializable {
    private List<FieldTransformerDefinition> fieldTransformers = new ArrayList<>();

    public List<FieldTransformerDefinition> getFieldTransformers() {
        return fieldTransformers;
    }
}
