package com.pb.spectrum.api.metadata.report;

/**
 * A report of a stored dataflow, as handed to the metadata persisters: the id of its
 * platform_DataflowReport vertex and the name of its report template.
 */
public class DataflowReportInfo {
    private final String id;
    private final String reportTemplateName;

    public DataflowReportInfo(String id, String reportTemplateName) {
        this.id = id;
        this.reportTemplateName = reportTemplateName;
    }

    public String getId() {
        return id;
    }

    public String getReportTemplateName() {
        return reportTemplateName;
    }
}
