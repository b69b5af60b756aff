/*
 * Creates Select and Delete statements and the clauses they test. The and method combines clauses.
 * The eq method compares a field, read through EntityFields.value, either with a fixed value or,
 * when given the bind marker, with the next statement parameter. The comparison is lenient about
 * enums and numeric types.
 */
package com.pb.spectrum.api.persistence.query;

import com.pb.spectrum.api.persistence.EntityFields;

import java.util.Iterator;
import java.util.Objects;

/**
 * Builds select and delete statements. Field names may be dotted paths into the entity, e.g.
 * "key.managerName".
 */
public class StatementBuilder {

    /**
     * A private sentinel compared by identity, so no ordinary value is ever taken for a bind
     * marker.
     */
    private static final Object BIND_MARKER = new Object();

    public Select select(Class<?> entityClass) {
        return new Select(entityClass);
    }

    public Delete delete(Class<?> entityClass) {
        return new Delete(entityClass);
    }

    public static Clause and(final Clause... clauses) {
        return new Clause() {
            @Override
            boolean matches(Object entity, Iterator<Object> parameters) {
                // every clause is evaluated so that each consumes its own parameters
                boolean result = true;
                for (Clause clause : clauses) {
                    // Clauses run left to right, so bind markers are filled by parameters in the
                    // order they are written.
                    result &= clause.matches(entity, parameters);
                }
                return result;
            }
        };
    }

    public static Clause eq(final String field, final Object value) {
        return new Clause() {
            @Override
            boolean matches(Object entity, Iterator<Object> parameters) {
                // Each bind marker pulls exactly one parameter; running out of parameters makes
                // next() throw.
                Object expected = value == BIND_MARKER ? parameters.next() : value;
                return same(EntityFields.value(entity, field), expected);
            }
        };
    }

    /**
     * @return a placeholder for a value given later with {@link Select#addParameter(Object)}
     */
    public static Object bindMarker() {
        return BIND_MARKER;
    }

    private static boolean same(Object actual, Object expected) {
        if (Objects.equals(actual, expected)) {
            return true;
        }
        // Both null was already accepted by Objects.equals, so a single null here means a
        // mismatch.
        if (actual == null || expected == null) {
            return false;
        }
        if (actual instanceof Enum || expected instanceof Enum) {
            // If either side is an enum, both sides compare by toString, so an enum constant
            // equals a string with the same text.
            return actual.toString().equals(expected.toString());
        }
        if (actual instanceof Number && expected instanceof Number) {
            // Numbers compare as doubles, so Integer 1, Long 1L and Double 1.0 all match, where
            // Objects.equals would reject them.
            return ((Number) actual).doubleValue() == ((Number) expected).doubleValue();
        }
        return false;
    }
}
