/*
 * A named field and its type, both set after construction and null until then.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

public class Field implements Serializable {
    private String name;
    private FieldType type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }
}
