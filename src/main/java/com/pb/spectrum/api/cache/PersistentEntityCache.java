package com.pb.spectrum.api.cache;

import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.Collection;

/**
 * A write-through cache of entities kept by an EntityManager.
 */
public interface PersistentEntityCache<K, V> {
    /**
     * @return a detached copy of the entity, or null
     */
    V get(K key);

    /**
     * Stores the entity under its id.
     */
    void put(V value);

    void remove(K key);

    /**
     * Drops the cached entries; the stored entities stay.
     */
    void clear();

    StatementBuilder createStatementBuilder();

    /**
     * @return detached copies of the matching entities
     */
    Collection<V> query(Select select);
}
