package com.pb.spectrum.platform.server.config.core.flow;

import com.pb.spectrum.api.persistence.Id;

import java.io.Serializable;

/**
 * A stored flow (dataflow or process flow): its current saved version, its exposed version and who
 * has it checked out. Each subclass names its vertex.
 */
public abstract class PersistentFlow implements Serializable {
    @Id
    private String name;
    private String currentVersionId;
    private String exposedVersionId;
    private String checkedOutUser;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrentVersionId() {
        return currentVersionId;
    }

    public void setCurrentVersionId(String currentVersionId) {
        this.currentVersionId = currentVersionId;
    }

    public String getExposedVersionId() {
        return exposedVersionId;
    }

    public void setExposedVersionId(String exposedVersionId) {
        this.exposedVersionId = exposedVersionId;
    }

    public String getCheckedOutUser() {
        return checkedOutUser;
    }

    public void setCheckedOutUser(String checkedOutUser) {
        this.checkedOutUser = checkedOutUser;
    }
}
