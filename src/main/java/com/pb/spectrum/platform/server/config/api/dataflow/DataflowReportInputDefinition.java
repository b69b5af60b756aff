/*
 * Links a report input to a stage by holding the stage definition object itself, not its id. The
 * link starts null.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public class DataflowReportInputDefinition implements Serializable {
    private DataflowStageDefinition dataflowStageDefinition;

    public DataflowStageDefinition getDataflowStageDefinition() {
        return dataflowStageDefinition;
    }

    public void setDataflowStageDefinition(DataflowStageDefinition dataflowStageDefinition) {
        this.dataflowStageDefinition = dataflowStageDefinition;
    }
}
