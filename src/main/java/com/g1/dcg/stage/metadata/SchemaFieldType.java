package com.g1.dcg.stage.metadata;

import java.util.List;

public class SchemaFieldType extends FieldType {
    private final List<Field> fields;

    public SchemaFieldType(String name, List<Field> fields) {
        super(name);
        this.fields = fields;
    }

    public List<Field> getFields() {
        return fields;
    }
}
