package com.g1.dcg.stage.metadata;

import java.io.Serializable;

/**
 * Type of a field: concrete, list or schema.
 */
public abstract class FieldType implements Serializable {
    private final String name;

    protected FieldType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
