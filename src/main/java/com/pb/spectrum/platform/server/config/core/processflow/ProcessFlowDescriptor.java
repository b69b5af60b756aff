package com.pb.spectrum.platform.server.config.core.processflow;

import com.pb.spectrum.platform.server.config.core.flow.FlowDescriptor;

import java.util.Date;

/**
 * Summary of a stored process flow. The id is the id of its current saved version.
 */
public class ProcessFlowDescriptor extends FlowDescriptor {
    private final String createdBy;
    private final Date createdDate;

    public ProcessFlowDescriptor(String id, String name, String createdBy, Date createdDate) {
        super(id, name);
        this.createdBy = createdBy;
        this.createdDate = createdDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }
}
