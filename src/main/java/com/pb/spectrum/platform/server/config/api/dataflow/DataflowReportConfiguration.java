package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

/**
 * Report settings of a dataflow, keyed by the dataflow name.
 */
public class DataflowReportConfiguration implements Serializable {
    private String dataflowDefinitionId;

    public String getDataflowDefinitionId() {
        return dataflowDefinitionId;
    }

    public void setDataflowDefinitionId(String dataflowDefinitionId) {
        this.dataflowDefinitionId = dataflowDefinitionId;
    }
}
