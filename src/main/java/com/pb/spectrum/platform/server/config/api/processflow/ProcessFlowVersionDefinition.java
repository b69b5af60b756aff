/*
 * Holds one version of a process flow: its store id, flow name, version name and comment, creator
 * and last modifier with their dates, and its ordered list of activities. As a Version it reports
 * the flow name as its entity id, so versions of the same flow give the same entity id. The
 * activity list has no setter; callers fill it through the list that getActivities returns.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One version of a process flow: its activities and who made it when. Exposure is keyed by the
 * flow name.
 */
public class ProcessFlowVersionDefinition implements Version, Serializable {
    /**
     * The id of this version record, unlike name, which is what getEntityId exposes.
     */
    private String id;
    private String name;
    private String versionName;
    private String versionComment;
    private String createdBy;
    private Date createdDate;
    private String lastModifiedBy;
    private Date lastModifiedDate;
    /**
     * Starts empty and keeps insertion order. getActivities hands out this list itself, so edits
     * made through it change the version.
     */
    private List<ProcessFlowActivityDefinition> activities = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the flow name rather than the record id, so two versions named for the same flow
     * give the same value here.
     */
    @Override
    public String getEntityId() {
        return name;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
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

    public List<ProcessFlowActivityDefinition> getActivities() {
        return activities;
    }
}
