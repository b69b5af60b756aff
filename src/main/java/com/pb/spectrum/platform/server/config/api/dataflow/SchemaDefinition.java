/*
 * Holds a named schema as an ordered list of field definitions. The list starts empty, and
 * setFields replaces it with the caller's list itself.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SchemaDefinition implements Serializable {
    private String name;
    private List<FieldDefinition> fields = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FieldDefinition> getFields() {
        return fields;
    }

    public void setFields(List<FieldDefinition> fields) {
        this.fields = fields;
    }
}
