/*
 * Checks the column-mapping field transformers on every channel of a dataflow version for null and
 * repeated names. validate walks each channel's field transformers, picks out the column-mapping
 * ones and hands each mapping list to validateColumnMappings, which adds errors to the single
 * ValidationResults that validate creates and returns. The name sets are new for each mapping
 * list, so the same name in two different transformers is not reported.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.ColumnMappingDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.ColumnMappingFieldTransformerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTransformerDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ColumnMappingRule implements ValidationRule {

    @Override
    public ValidationResults validate(Object obj) {
        // The cast below expects a dataflow version; with assertions disabled, any other type
        // fails at the cast with a ClassCastException.
        assert (obj instanceof DataflowVersionDefinition);
        
        ValidationResults results = new ValidationResults();
        DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;
        
        // must process each field transformer in each channel
        Set<DataflowChannelDefinition> channels = dataflow.getChannels();
        for (DataflowChannelDefinition channel : channels) {
            for (FieldTransformerDefinition transformerDefinition : channel.getFieldTransformers()) {
                // Other transformer kinds carry no column mappings and are passed over.
                if (transformerDefinition instanceof ColumnMappingFieldTransformerDefinition) {
                    validateColumnMappings(((ColumnMappingFieldTransformerDefinition) transformerDefinition).getColumnMappingDefinitions(), results);
                }
            }
        }
        
        return results;
    }
    
    
    private void validateColumnMappings(List<ColumnMappingDefinition> columnMappings, ValidationResults results) {
        // A transformer with no mapping list adds no errors.
        if (columnMappings == null) {
            return;
        }

        Set originalNames = new HashSet();
        Set newNames = new HashSet();
        // Original and new names are checked independently, so one mapping can add up to two
        // errors. A name seen three times, e.g. "a", "a", "a", gives two duplicate errors, one for
        // each repeat.
        for (ColumnMappingDefinition columnMapping : columnMappings) {
            String originalName = columnMapping.getOriginalName();
            if (originalName != null) {
                if (originalNames.contains(originalName)) {
                    results.addError(ValidationErrorType.Column, originalName,
                            "Duplicate original name in column mapping: " + originalName);
                } else {
                    originalNames.add(originalName);
                }
            } else {
                // Null names are reported with an empty identifier and never enter the sets, so
                // each null name gives its own error rather than a duplicate error.
                results.addError(ValidationErrorType.Column, "", "Original name in column mapping cannot be null");
            }

            String newName = columnMapping.getNewName();
            if (newName != null) {
                if (newNames.contains(newName)) {
                    results.addError(ValidationErrorType.Column, newName,
                            "Duplicate new name in column mapping: " + newName);
                } else {
                    newNames.add(newName);
                }
            } else {
                results.addError(ValidationErrorType.Column, "", "New name in column mapping cannot be null");
            }
        }
    }
    
    
}
