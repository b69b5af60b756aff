/*
 * Pairs a column's original name with the name it gets after mapping. Both start null and are set
 * through the setters.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public class ColumnMappingDefinition implements Serializable {
    private String originalName;
    private String newName;

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }
}
