package com.pb.spectrum.platform.server.config.core.dataflow;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.flow.FlowDescriptor;

/**
 * Summary of a stored dataflow. The id is the dataflow name, as exposure is keyed by name.
 */
public class DataflowDescriptor extends FlowDescriptor {
    private boolean exposed;

    public DataflowDescriptor(String id, DataflowVersionDefinition dataflow, boolean exposed) {
        super(id, dataflow.getName());
        this.exposed = exposed;
    }

    public boolean isExposed() {
        return exposed;
    }

    public void setExposed(boolean exposed) {
        this.exposed = exposed;
    }
}
