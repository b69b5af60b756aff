/*
 * Holds one name-equals-value condition, used on vertices and on merged edges. Only the static eq
 * factory creates one, and name and value are fixed afterwards.
 */
package com.pb.spectrum.api.persistence.graph.query;

/**
 * A vertex or edge property condition: name equals value.
 */
public class Property {
    private final String name;
    private final Object value;

    private Property(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public static Property eq(String name, Object value) {
        return new Property(name, value);
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
