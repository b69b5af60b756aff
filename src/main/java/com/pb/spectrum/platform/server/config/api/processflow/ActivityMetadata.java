package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

/**
 * An activity the process-flow runtime offers: its name, its type (the class that runs it), the
 * dataflow version a job activity runs, and its inputs and outputs.
 */
public class ActivityMetadata implements Serializable {
    private String name;
    private String type;
    private String jobVersionId;
    private ActivityInterfaceMetadata activityInterface = new ActivityInterfaceMetadata();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJobVersionId() {
        return jobVersionId;
    }

    public void setJobVersionId(String jobVersionId) {
        this.jobVersionId = jobVersionId;
    }

    public ActivityInterfaceMetadata getActivityInterface() {
        return activityInterface;
    }
}
