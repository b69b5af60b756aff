/*
 * Holds one security identity, a read-only flag fixed at construction, and a map from entity type
 * to default permission mask. getDefaults hands out the live map, which SidMetadataService clears
 * and fills directly.
 */
package com.pb.spectrum.platform.server.common.security.acl.memory;

import com.pb.spectrum.platform.server.common.security.acl.model.SidIdentity;

import java.util.HashMap;
import java.util.Map;

/**
 * A security identity with its default permission mask per entity type.
 */
public class SidMetadata {

    private final SidIdentity id;
    private final boolean readOnly;
    private final Map<String, Integer> defaults = new HashMap<>();

    SidMetadata(SidIdentity id, boolean readOnly) {
        this.id = id;
        this.readOnly = readOnly;
    }

    public SidIdentity getId() {
        return id;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    Map<String, Integer> getDefaults() {
        return defaults;
    }
}
