/*
 * Holds one stage entry as a graph vertex of type platform_DataflowStage, with six strings fixed
 * by the constructor and read through getters only. The id is the vertex key, and versionId with
 * dataflowName ties the stage to one stored dataflow version.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.persistence.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * A stage of a stored dataflow version, kept as its own vertex for where-used and lineage.
 */
@NodeEntity(name = "platform_DataflowStage")
public class PersistentDataflowStage implements Serializable {
    @Id
    private String id;
    private String versionId;
    private String dataflowName;
    private String stageName;
    private String label;
    private String serverId;

    /**
     * All six parameters are strings, so swapping label and serverId, or stageName and label,
     * still compiles; callers must keep this order.
     */
    public PersistentDataflowStage(String id, String versionId, String dataflowName, String stageName, String label,
            String serverId) {
        this.id = id;
        this.versionId = versionId;
        this.dataflowName = dataflowName;
        this.stageName = stageName;
        this.label = label;
        this.serverId = serverId;
    }

    public String getId() {
        return id;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getDataflowName() {
        return dataflowName;
    }

    public String getStageName() {
        return stageName;
    }

    public String getLabel() {
        return label;
    }

    public String getServerId() {
        return serverId;
    }
}
