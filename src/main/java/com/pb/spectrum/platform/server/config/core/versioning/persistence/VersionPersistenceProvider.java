package com.pb.spectrum.platform.server.config.core.versioning.persistence;

import com.pb.spectrum.platform.server.config.api.versioning.Version;

/**
 * Stores committed versions of an entity.
 */
public interface VersionPersistenceProvider<T extends Version> {
    /**
     * @return the id of the new version
     */
    String addVersion(T version);

    T loadVersion(String versionId);
}
