/*
 * Checks that every field in the input and output schemas of a dataflow version has a type, and
 * that each concrete type is known to the TypeConfigurationManager. validate loops over inputs and
 * then outputs. It passes each field to validateField with a location word, "input" or "output",
 * and validateField adds its errors to the shared results. A TypeRuntimeException from a type
 * lookup ends the whole walk and is recorded as one exception error, so fields after the failing
 * one go unchecked.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.ConcreteFieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaDefinition;
import com.pb.spectrum.platform.server.config.core.type.TypeConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;

import java.text.MessageFormat;

public class FieldTypeValidationRule implements ValidationRule {
    /**
     * {0} is the field name and {1} the location word.
     */
    private static final MessageFormat NULL_FIELD_TYPE_MESSAGE_FORMAT = new MessageFormat(
            "Field {0} has a null field type in {1}. Field type cannot be null.");
    /**
     * {0} is the field name, {1} the location word and {2} the type name that has no
     * configuration.
     */
    private static final MessageFormat INVALID_FIELD_TYPE_MESSAGE_FORMAT = new MessageFormat(
            "Field {0} declared in {1} has an unknown type: {2}");

    private TypeConfigurationManager typeConfigManager;

    public FieldTypeValidationRule(TypeConfigurationManager configManager) {
        this.typeConfigManager = configManager;
    }

    @Override
    public ValidationResults validate(Object obj) {
        assert (obj instanceof DataflowVersionDefinition);

        ValidationResults results = new ValidationResults();
        DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;

        // Errors added before an exception stay in the results next to the exception error.
        try {
            //            
            // Validate Dataflow Inputs
            //
            for (DataflowInputDefinition input : dataflow.getInputs()) {
                SchemaDefinition schema = input.getSchema();
                for (FieldDefinition field : schema.getFields()) {
                    validateField(field, "input", results);
                }
            }

            //            
            // Validate Dataflow Outputs
            //
            for (DataflowOutputDefinition output : dataflow.getOutputs()) {
                SchemaDefinition schema = output.getSchema();
                for (FieldDefinition field : schema.getFields()) {
                    validateField(field, "output", results);
                }
            }

        } catch (TypeRuntimeException e) {
            // The exception's class name serves as the error's identifier.
            results.addError(ValidationErrorType.Exception, e.getClass().getName(),
                    "Unable to validate fields type: " + e.getMessage());
        }

        return results;
    }

    private void validateField(FieldDefinition field, String location, ValidationResults results)
            throws TypeRuntimeException {
        // After a null type is reported the method goes on; a null fails the instanceof test
        // below, so it adds no second error.
        if (field.getType() == null) {
            results.addError(ValidationErrorType.Field, field.getName(),
                    NULL_FIELD_TYPE_MESSAGE_FORMAT.format(new String[] { field.getName(), location }));
        }

        FieldTypeDefinition fieldType = field.getType();
        // Only concrete types are looked up; other FieldTypeDefinition kinds pass without a check.
        if (fieldType instanceof ConcreteFieldTypeDefinition) {
            ConcreteFieldTypeDefinition concreteFieldType = (ConcreteFieldTypeDefinition) fieldType;
            // A null configuration for the name marks the type unknown. For example, a field
            // declared with a type name the manager has no entry for gives one unknown-type error
            // naming that type.
            if (typeConfigManager.getTypeConfiguration(concreteFieldType.getName()) == null) {
                results.addError(ValidationErrorType.Field,
                        field.getName(),
                        INVALID_FIELD_TYPE_MESSAGE_FORMAT.format(new String[] { field.getName(), location,
                                concreteFieldType.getName() }));
            }
        }
    }
}
