/*
 * Gives a field type its own list of field definitions. Those fields' types can again be schema
 * types, so schemas nest.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.util.ArrayList;
import java.util.List;

public class SchemaFieldTypeDefinition extends FieldTypeDefinition {
    private List<FieldDefinition> fields = new ArrayList<>();

    public List<FieldDefinition> getFields() {
        return fields;
    }

    public void setFields(List<FieldDefinition> fields) {
        this.fields = fields;
    }
}
