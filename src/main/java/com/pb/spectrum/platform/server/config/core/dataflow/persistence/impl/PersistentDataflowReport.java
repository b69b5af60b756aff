/*
 * Holds one report entry as a graph vertex of type platform_DataflowReport, with four strings
 * fixed by the constructor and read through getters only. The id field is the vertex key, and
 * versionId with dataflowName ties the entry to one stored dataflow version; being Serializable,
 * it can be passed or stored whole.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.persistence.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * A report of a stored dataflow version, kept as its own vertex for where-used and lineage.
 */
@NodeEntity(name = "platform_DataflowReport")
public class PersistentDataflowReport implements Serializable {
    @Id
    private String id;
    private String versionId;
    private String dataflowName;
    private String reportTemplateName;

    public PersistentDataflowReport(String id, String versionId, String dataflowName, String reportTemplateName) {
        this.id = id;
        this.versionId = versionId;
        this.dataflowName = dataflowName;
        this.reportTemplateName = reportTemplateName;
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

    public String getReportTemplateName() {
        return reportTemplateName;
    }
}
