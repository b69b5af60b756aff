/*
 * Describes a deletion of stored entities of one class, optionally narrowed by a clause, and tests
 * candidate entities against it.
 */
package com.pb.spectrum.api.persistence.query;

import java.util.Collections;

public class Delete {
    private final Class<?> entityClass;
    private Clause clause;

    Delete(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public Delete where(Clause clause) {
        this.clause = clause;
        return this;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    /**
     * Delete has no parameters, so a clause holding a bind marker gets NoSuchElementException from
     * the empty iterator.
     */
    public boolean matches(Object entity) {
        return entityClass.isInstance(entity)
                && (clause == null || clause.matches(entity, Collections.emptyIterator()));
    }
}
