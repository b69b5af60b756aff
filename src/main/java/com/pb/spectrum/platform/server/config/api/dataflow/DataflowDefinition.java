/*
 * Holds a dataflow's design as a mutable bean: name, type, vendor and version, audit fields, a
 * report configuration, and collections of stages, channels, reports, inputs, outputs and options.
 * The collection fields start empty and have no setters. Callers fill them through the getters,
 * which return the live collections.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The design of a dataflow: its stages, channels, reports, and (for services and subflows) its
 * inputs, outputs and options.
 */
public class DataflowDefinition implements Serializable {
    private String name;
    /**
     * A new definition is a Job until setType is called, and setType accepts null as is.
     */
    private DataflowType type = DataflowType.Job;
    private String vendor;
    private String version;
    private String createdBy;
    /**
     * Date is mutable and the getter returns the stored instance, so changing the returned Date
     * changes this definition.
     */
    private Date createdDate;
    private String lastModifiedBy;
    private Date lastModifiedDate;
    private DataflowReportConfiguration reportConfiguration;
    /**
     * LinkedHashSet keeps insertion order and drops duplicates. None of the element classes
     * override equals, so duplicates are judged by identity: the same instance added twice is kept
     * once, while two equal-looking instances are both kept.
     */
    private Set<DataflowStageDefinition> stages = new LinkedHashSet<>();
    private Set<DataflowChannelDefinition> channels = new LinkedHashSet<>();
    private Set<DataflowReportDefinition> reports = new LinkedHashSet<>();
    /**
     * Inputs and outputs are lists, so unlike the sets above they keep order and allow duplicates.
     */
    private List<DataflowInputDefinition> inputs = new ArrayList<>();
    private List<DataflowOutputDefinition> outputs = new ArrayList<>();
    private Set<DataflowOption> options = new LinkedHashSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataflowType getType() {
        return type;
    }

    public void setType(DataflowType type) {
        this.type = type;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public DataflowReportConfiguration getReportConfiguration() {
        return reportConfiguration;
    }

    public void setReportConfiguration(DataflowReportConfiguration reportConfiguration) {
        this.reportConfiguration = reportConfiguration;
    }

    public Set<DataflowStageDefinition> getStages() {
        return stages;
    }

    public Set<DataflowChannelDefinition> getChannels() {
        return channels;
    }

    public Set<DataflowReportDefinition> getReports() {
        return reports;
    }

    public List<DataflowInputDefinition> getInputs() {
        return inputs;
    }

    public List<DataflowOutputDefinition> getOutputs() {
        return outputs;
    }

    public Set<DataflowOption> getOptions() {
        return options;
    }
}
