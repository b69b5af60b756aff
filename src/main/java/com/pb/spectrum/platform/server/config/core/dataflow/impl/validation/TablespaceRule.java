/*
 * Checks that stages and reports in a dataflow version are paired through tablespace ids. validate
 * groups stages and then reports into TablespaceMapping buckets keyed by their trimmed tablespace
 * id, checking each report's template along the way. It then validates every bucket: a bucket may
 * hold at most one stage, and stages and reports must appear together. The
 * ReportConfigurationManager comes only from the setter and must be set before validate runs on a
 * dataflow whose reports name a template.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportType;
import com.pb.spectrum.platform.server.config.core.report.ReportConfigurationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TablespaceRule implements ValidationRule {

    /**
     * Set through the setter and used only to look up report templates.
     */
    private ReportConfigurationManager reportConfigurationManager;
    
    
    public void setReportConfigurationManager(ReportConfigurationManager reportConfigurationManager) {
        this.reportConfigurationManager = reportConfigurationManager;
    }


    @Override
    public ValidationResults validate(Object obj) {
        assert(obj instanceof DataflowVersionDefinition);
        
        ValidationResults results = new ValidationResults();

        DataflowVersionDefinition dataflow = (DataflowVersionDefinition)obj;
        
        // Keys are trimmed ids, so " ts1 " and "ts1" land in the same bucket.
        Map<String, TablespaceMapping> tablespaceMappings = new HashMap<String, TablespaceMapping>();
        addStages(dataflow.getStages(), tablespaceMappings);
        // Template errors are added while reports are being grouped, so they come before any
        // bucket errors in the results.
        addReports(dataflow.getReports(), tablespaceMappings, results);
        
        // HashMap iteration order is unspecified, so bucket errors for different tablespaces can
        // come in any order.
        for (TablespaceMapping mapping : tablespaceMappings.values()) {
            validate(mapping, results);
        }
        
        return results;
    }
    

    private void validate(TablespaceMapping mapping, ValidationResults results) {
        // Only the first report is named, so three reports on a tablespace with no stage give one
        // error.
        if (mapping.getStages().size() == 0 && mapping.getReports().size() > 0) {            
            String report = ((DataflowReportDefinition)mapping.getReports().get(0)).getLabel();
            results.addError(ValidationErrorType.Stage, report, "Report [" + report + "] has no stages writing to it.");
        }
        
        // The checks are independent: a bucket with two stages and no reports gets both this error
        // and the one below.
        if (mapping.getStages().size() > 1) {
            // more than one stage mapped - error
            results.addError(ValidationErrorType.Stage, "", "Multiple stages writing to the same tablespace");
        }
        
        if (mapping.getReports().size() == 0 && mapping.getStages().size() > 0) {            
            // invalid - stages reported but no reports
            String stage = ((DataflowStageDefinition)mapping.getStages().get(0)).getLabel();
            results.addError(ValidationErrorType.Stage, stage, "Stage [" + stage + "] is writing to tablespace connected to no reports");
        }     
    }
    
    
    // adds stages to a set of tablespace mappings
    private void addStages(Set<DataflowStageDefinition> stages, Map<String, TablespaceMapping> tablespaceMappings) {
        for (DataflowStageDefinition stage : stages) {
            String tablespaceId = stage.getTablespaceId();
            // A null, empty or blank id becomes null, and the stage is left out of every bucket.
            tablespaceId = (tablespaceId != null && tablespaceId.trim().length() > 0) ? tablespaceId.trim() : null;
            
            // skip non-reporting stages
            if (tablespaceId != null) {
                TablespaceMapping mapping = getMapping(tablespaceId, tablespaceMappings);
                mapping.addStage(stage);
            }
        }
    }
    
    
    
    // adds reports to a set of tablespace mappings
    private void addReports(Set<DataflowReportDefinition> reports, Map<String, TablespaceMapping> tablespaceMappings, 
            ValidationResults results) {
        for (DataflowReportDefinition report : reports) {
            String tablespaceId = report.getTablespaceId();
            tablespaceId = (tablespaceId != null && tablespaceId.trim().length() > 0) ? tablespaceId.trim() : null;
            
            // The template check runs whether or not the report has a tablespace id.
            String reportTemplateName = report.getReportTemplateName();
            // reports without a template name are not checked against a template
            if (reportTemplateName != null) {
                ReportTemplateConfiguration reportTemplateConfiguration = 
                    reportConfigurationManager.getReportTemplate(report.getReportTemplateName());
                
                if (reportTemplateConfiguration == null) {
                    results.addError(ValidationErrorType.Report, report.getLabel(), "Unable to find report template: "
                            + report.getReportTemplateName());
                } else if (tablespaceId == null && reportTemplateConfiguration.getType() == ReportType.Deployed) {
                    results.addError(ValidationErrorType.Report, report.getLabel(), "Report "
                            + report.getLabel() + " has no stage(s) selected.");
                }
            }
            
            if (tablespaceId != null) {
                TablespaceMapping mapping = getMapping(tablespaceId, tablespaceMappings);
                mapping.addReport(report);
            }
        }     
    }
    
    

    
    /**
     * Returns the bucket for the id, creating and storing an empty one on first use, so stages and
     * reports with the same id share one bucket.
     */
    private TablespaceMapping getMapping(String id, Map<String, TablespaceMapping> tablespaceMappings) {
        TablespaceMapping mapping = tablespaceMappings.get(id);
        if (mapping == null) {
            mapping = new TablespaceMapping();
            tablespaceMappings.put(id, mapping);
        }
        return mapping;
    }
    
    
    
    
    // simple tablespace mapping
    private static class TablespaceMapping {
        /**
         * Stages and reports sharing one tablespace id are kept in insertion order, and the
         * getters return these live lists.
         */
        private List<DataflowStageDefinition> stages = new ArrayList<DataflowStageDefinition>();
        private List<DataflowReportDefinition> reports = new ArrayList<DataflowReportDefinition>();
       
        
        public void addStage(DataflowStageDefinition stage) {
            stages.add(stage);
        }
        public void addReport(DataflowReportDefinition report) {
            reports.add(report);
        }
        
        public List getStages() {
            return stages;
        }
        
        public List getReports() {
            return reports;
        }
    }
    
    
    

}
