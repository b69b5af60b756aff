package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

/**
 * A stage of a stored dataflow that runs on a remote server.
 */
public class RemoteServerStage implements Serializable {
    private String stageLabel;
    private String stageName;

    public String getStageLabel() {
        return stageLabel;
    }

    public void setStageLabel(String stageLabel) {
        this.stageLabel = stageLabel;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }
}
