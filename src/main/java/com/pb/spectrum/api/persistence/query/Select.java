/*
 * Describes a query for stored entities of one class, with an optional clause, an ordering field
 * and bind-marker values, and tests candidate entities against it.
 */
package com.pb.spectrum.api.persistence.query;

import java.util.ArrayList;
import java.util.List;

public class Select {
    private final Class<?> entityClass;
    private final List<Object> parameters = new ArrayList<>();
    private Clause clause;
    private String orderBy;

    Select(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public Select where(Clause clause) {
        this.clause = clause;
        return this;
    }

    public Select orderBy(String field) {
        this.orderBy = field;
        return this;
    }

    /**
     * Gives the value of the next bind marker.
     */
    public void addParameter(Object parameter) {
        // Order matters: the nth call feeds the nth bind marker met while the clause is evaluated.
        parameters.add(parameter);
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public boolean matches(Object entity) {
        // A new iterator on each call lets every entity consume the parameters from the start. The
        // class check short-circuits, so entities of other types never reach the clause.
        return entityClass.isInstance(entity) && (clause == null || clause.matches(entity, parameters.iterator()));
    }
}
