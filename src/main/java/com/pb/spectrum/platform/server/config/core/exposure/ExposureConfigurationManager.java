/*
 * Decides which version of each dataflow or process flow is exposed. An entity is named by its id
 * together with its EntityType, and at most the versions returned here are the exposed ones.
 * Queries report exposure for one entity or all of a type; expose and unexpose change it. Every
 * method may throw ExposureConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.exposure;

import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityDescriptor;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.util.Collection;

/**
 * Which version of each dataflow and process flow is exposed to the runtime.
 */
public interface ExposureConfigurationManager {
    boolean isEntityExposed(String entityId, EntityType entityType) throws ExposureConfigurationException;

    Collection<Version> listExposedEntities(EntityType entityType) throws ExposureConfigurationException;

    Collection<ExposedEntityDescriptor> listExposedEntityDescriptors(EntityType entityType)
            throws ExposureConfigurationException;

    Version getExposedEntity(String entityId, EntityType entityType) throws ExposureConfigurationException;

    /**
     * versionId picks which of the entity's versions becomes the exposed one.
     */
    void expose(String entityId, EntityType entityType, String versionId) throws ExposureConfigurationException;

    void unexpose(String entityId, EntityType entityType) throws ExposureConfigurationException;
}
