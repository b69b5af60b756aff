/*
 * Holds a single template specification reference, which is null until set. Serializing this
 * object serializes the specification with it.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

/**
 * A dataflow template offered by an installed module.
 */
public class DataflowTemplateConfiguration implements Serializable {
    private DataflowTemplateSpecification dataflowTemplateSpecification;

    public DataflowTemplateSpecification getDataflowTemplateSpecification() {
        return dataflowTemplateSpecification;
    }

    public void setDataflowTemplateSpecification(DataflowTemplateSpecification dataflowTemplateSpecification) {
        this.dataflowTemplateSpecification = dataflowTemplateSpecification;
    }
}
