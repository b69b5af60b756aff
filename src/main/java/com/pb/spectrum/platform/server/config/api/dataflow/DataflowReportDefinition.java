/*
 * Describes one report of a dataflow: its id, label, tablespace id and template name, plus the
 * stages that feed it as report inputs. Every field except the inputs starts null.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A report produced by a dataflow from the stages writing to its tablespace.
 */
public class DataflowReportDefinition implements Serializable {
    private String id;
    private String label;
    private String tablespaceId;
    private String reportTemplateName;
    /**
     * Starts as an empty ArrayList with no setter, so callers add to the collection the getter
     * returns. Order and duplicates are kept.
     */
    private Collection<DataflowReportInputDefinition> reportInputs = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTablespaceId() {
        return tablespaceId;
    }

    public void setTablespaceId(String tablespaceId) {
        this.tablespaceId = tablespaceId;
    }

    public String getReportTemplateName() {
        return reportTemplateName;
    }

    public void setReportTemplateName(String reportTemplateName) {
        this.reportTemplateName = reportTemplateName;
    }

    public Collection<DataflowReportInputDefinition> getReportInputs() {
        return reportInputs;
    }
}
