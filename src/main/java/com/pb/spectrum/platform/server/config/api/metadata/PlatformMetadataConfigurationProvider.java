package com.pb.spectrum.platform.server.config.api.metadata;

import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersisterProvider;

/**
 * Registry of the metadata persisters, each under the entity of its EntityMetadataPersister.
 */
public interface PlatformMetadataConfigurationProvider extends MetadataPersisterProvider {
    void registerMetadataPersister(MetadataPersister metadataPersister);

    void unregisterMetadataPersister(Class<?> entityClass, String entityName);
}
