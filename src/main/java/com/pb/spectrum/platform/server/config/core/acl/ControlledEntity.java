package com.pb.spectrum.platform.server.config.core.acl;

import java.io.Serializable;

/**
 * An entity under access control: its type, its id and whether it may have children.
 */
public class ControlledEntity implements Serializable {
    private final String type;
    private final String id;
    private final boolean childEntitiesAllowed;

    public ControlledEntity(String type, String id, boolean childEntitiesAllowed) {
        this.type = type;
        this.id = id;
        this.childEntitiesAllowed = childEntitiesAllowed;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public boolean isChildEntitiesAllowed() {
        return childEntitiesAllowed;
    }
}
