/*
 * Holds one access-control entry: the type name and id of a secured entity, int bit masks of
 * granted and denied permissions, and a childEntitiesAllowed flag. A grantMask of 3, for example,
 * sets the bits 1 and 2.
 */
package com.pb.spectrum.api.security;

import java.io.Serializable;

/**
 * A permission override of one sid on one secured entity: the bits granted and the bits denied.
 */
public class Ace implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String typeName;
    private int grantMask;
    private int denyMask;
    /**
     * Set only through its setter; neither constructor touches it, so it starts as false.
     */
    private boolean childEntitiesAllowed;

    /**
     * Leaves every field at its default: null type name and id, zero masks, and false for
     * childEntitiesAllowed.
     */
    public Ace() {
    }

    /**
     * The parameter order is typeName before id, which differs from the field order.
     */
    public Ace(String typeName, String id, int grantMask, int denyMask) {
        this.typeName = typeName;
        this.id = id;
        this.grantMask = grantMask;
        this.denyMask = denyMask;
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

    public int getGrantMask() {
        return grantMask;
    }

    public void setGrantMask(int grantMask) {
        this.grantMask = grantMask;
    }

    public int getDenyMask() {
        return denyMask;
    }

    public void setDenyMask(int denyMask) {
        this.denyMask = denyMask;
    }

    public boolean isChildEntitiesAllowed() {
        return childEntitiesAllowed;
    }

    public void setChildEntitiesAllowed(boolean childEntitiesAllowed) {
        this.childEntitiesAllowed = childEntitiesAllowed;
    }
}
