/*
 * Immutable value naming one stage of a stored dataflow: the dataflow name, the stage name and
 * label, and the id of the server it runs on. Each field is final and set only by the constructor.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import java.io.Serializable;

/**
 * A stage of a stored dataflow, with the server it runs on.
 */
public class DataflowStage implements Serializable {
    private final String dataflowName;
    private final String stageName;
    private final String stageLabel;
    private final String serverId;

    public DataflowStage(String dataflowName, String stageName, String stageLabel, String serverId) {
        this.dataflowName = dataflowName;
        this.stageName = stageName;
        this.stageLabel = stageLabel;
        this.serverId = serverId;
    }

    public String getDataflowName() {
        return dataflowName;
    }

    public String getStageName() {
        return stageName;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    public String getServerId() {
        return serverId;
    }
}
