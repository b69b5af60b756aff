/*
 * Keeps its renames in a mutable list that starts empty. There is no setter, so callers add
 * mappings through the list the getter returns.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.util.ArrayList;
import java.util.List;

/**
 * Renames columns on a channel.
 */
public class ColumnMappingFieldTransformerDefinition extends FieldTransformerDefinition {
    private List<ColumnMappingDefinition> columnMappingDefinitions = new ArrayList<>();

    public List<ColumnMappingDefinition> getColumnMappingDefinitions() {
        return columnMappingDefinitions;
    }
}
