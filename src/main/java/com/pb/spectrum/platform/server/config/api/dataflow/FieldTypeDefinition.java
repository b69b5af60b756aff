/*
 * Abstract base that gives every field type a name. Only its subclasses can be instantiated.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public abstract class FieldTypeDefinition implements Serializable {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
