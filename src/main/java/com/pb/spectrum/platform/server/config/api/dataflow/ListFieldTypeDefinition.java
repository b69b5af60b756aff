package com.pb.spectrum.platform.server.config.api.dataflow;

/**
 * A list field; the type is the element type.
 */
public class ListFieldTypeDefinition extends FieldTypeDefinition {
    private FieldTypeDefinition type;

    public FieldTypeDefinition getType() {
        return type;
    }

    public void setType(FieldTypeDefinition type) {
        this.type = type;
    }
}
