/*
 * An immutable pair of an entity id and its exposure flag: both fields are final and set only in
 * the constructor, so the descriptor can be passed around and serialized as is.
 */
package com.pb.spectrum.platform.server.config.api.exposure;

import java.io.Serializable;

/**
 * Exposure state of one entity, by entity id.
 */
public class ExposedEntityDescriptor implements Serializable {
    private final String entityId;
    private final boolean exposed;

    public ExposedEntityDescriptor(String entityId, boolean exposed) {
        this.entityId = entityId;
        this.exposed = exposed;
    }

    public String getEntityId() {
        return entityId;
    }

    public boolean isExposed() {
        return exposed;
    }
}
