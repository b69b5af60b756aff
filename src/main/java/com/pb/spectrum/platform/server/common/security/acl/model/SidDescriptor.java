/*
 * Immutable pair of a sid identity and its read-only flag, as built by
 * SidMetadataService.listAllSids when listing users or roles.
 */
package com.pb.spectrum.platform.server.common.security.acl.model;

import java.io.Serializable;

/**
 * Describes a security identity.
 */
public class SidDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SidIdentity id;
    private final boolean readOnly;

    public SidDescriptor(SidIdentity id, boolean readOnly) {
        this.id = id;
        this.readOnly = readOnly;
    }

    public SidIdentity getId() {
        return id;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
