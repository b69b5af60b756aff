/*
 * Holds one name-value pair for a relationship. The private constructor leaves the static eq
 * factory as the only way to create one, and both fields are fixed once set.
 */
package com.pb.spectrum.api.persistence;

/**
 * A property stored on a relationship.
 */
public class RelationshipProperty {
    private final String name;
    private final Object value;

    private RelationshipProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public static RelationshipProperty eq(String name, Object value) {
        return new RelationshipProperty(name, value);
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
