package com.pb.spectrum.api.metadata;

import java.util.List;

/**
 * Looks up the metadata persisters of an entity class and name ("*": of every name).
 */
public interface MetadataPersisterProvider {
    <T> List<MetadataPersister<T>> getMetadataPersisters(Class<T> entityClass, String entityName);
}
