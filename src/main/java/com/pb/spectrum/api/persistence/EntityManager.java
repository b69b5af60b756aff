package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

/**
 * Stores entities by class and id. Entities handed out are detached copies.
 */
public interface EntityManager {
    void registerEntity(Class<?> entityClass);

    StatementBuilder createStatementBuilder();

    <T> Query<T> createQuery(Select select);

    /**
     * Inserts or replaces the entity. A new entity with a null String id gets a generated one.
     *
     * @return a detached copy of the stored entity
     */
    <T> T persist(T entity);

    <T> T find(Class<T> entityClass, Object id);

    void remove(Class<?> entityClass, Object id);

    void remove(Delete delete);
}
