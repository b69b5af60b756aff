package com.pb.spectrum.platform.server.config.api.dataflow;

import com.pb.spectrum.platform.server.config.api.versioning.Version;

/**
 * One version of a dataflow: the current saved working copy or a committed version. The id is
 * the version id; the entity id is the dataflow name.
 */
public class DataflowVersionDefinition extends DataflowDefinition implements Version {
    private String id;
    private String versionName;
    private String versionComment;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    @Override
    public String getEntityId() {
        return getName();
    }
}
