/*
 * Names one field of a schema and gives its type. Through FieldTypeDefinition's subclasses, that
 * type can be concrete, a list, or a nested schema.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public class FieldDefinition implements Serializable {
    private String name;
    private FieldTypeDefinition type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldTypeDefinition getType() {
        return type;
    }

    public void setType(FieldTypeDefinition type) {
        this.type = type;
    }
}
