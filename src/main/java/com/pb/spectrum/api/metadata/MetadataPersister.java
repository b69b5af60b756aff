package com.pb.spectrum.api.metadata;

/**
 * Keeps the metadata graph of an entity up to date when the entity is stored or removed.
 */
public interface MetadataPersister<T> {
    void persist(T entity);

    void remove(T entity);
}
