package com.pb.spectrum.platform.server.config.core.exposure.persistence;

import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityDescriptor;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.util.Collection;

/**
 * Keeps which version of each entity is exposed (at most one per entity name).
 */
public interface ExposurePersistenceProvider<T extends Version> {
    void expose(String versionId);

    /**
     * Does nothing when the entity is not exposed.
     */
    void unexpose(String name);

    boolean isExposed(String name);

    T loadExposed(String name);

    Collection<T> listExposed();

    Collection<ExposedEntityDescriptor> listExposedDescriptors();
}
