package com.pb.spectrum.platform.server.config.core.dataflow.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

/**
 * A dataflow read from XML, with whether it is to be exposed. Equality is identity: the import
 * controller keys its queue by instance.
 */
public class ImportedDataflow {
    private DataflowVersionDefinition dataflow;
    private boolean exposed;

    public DataflowVersionDefinition getDataflow() {
        return dataflow;
    }

    public void setDataflow(DataflowVersionDefinition dataflow) {
        this.dataflow = dataflow;
    }

    public boolean isExposed() {
        return exposed;
    }

    public void setExposed(boolean exposed) {
        this.exposed = exposed;
    }

    public String getName() {
        return dataflow.getName();
    }
}
