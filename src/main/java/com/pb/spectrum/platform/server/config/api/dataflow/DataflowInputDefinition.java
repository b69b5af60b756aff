package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

/**
 * An input of a dataflow used as a stage (service or subflow).
 */
public class DataflowInputDefinition implements Serializable {
    private String label;
    private SchemaDefinition schema;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public SchemaDefinition getSchema() {
        return schema;
    }

    public void setSchema(SchemaDefinition schema) {
        this.schema = schema;
    }
}
