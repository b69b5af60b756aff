/*
 * Mutable record of one sid's override on one entity: id and typeName name the entity, which
 * MemoryAclService matches by comparing typeName with the type and id with the identifier's string
 * form. The grant and deny fields are permission bit masks, and the no-argument constructor is
 * what copyOf uses before setting each field.
 */
package com.pb.spectrum.platform.server.common.security.acl.model;

/**
 * A stored override of one sid on one entity: the bits granted and the bits denied.
 */
public class AceOverride {

    private String id;
    private String typeName;
    private int grantPermission;
    private int denyPermission;

    public AceOverride() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getGrantPermission() {
        return grantPermission;
    }

    public void setGrantPermission(int grantPermission) {
        this.grantPermission = grantPermission;
    }

    public int getDenyPermission() {
        return denyPermission;
    }

    public void setDenyPermission(int denyPermission) {
        this.denyPermission = denyPermission;
    }
}
