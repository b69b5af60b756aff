/*
 * Collects validation errors in the order they are added, with success meaning the list is empty.
 * Results from several checks are combined with mergeResults, and toString lists every error,
 * which ValidationException and ValidationRuntimeException use as their message.
 */
package com.pb.spectrum.platform.server.common.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The errors found by a validation; no errors means success.
 */
public class ValidationResults implements Serializable {
    /**
     * getErrors returns this list itself, so callers adding to it change these results.
     */
    private final List<ValidationError> errors = new ArrayList<>();

    public void addError(ValidationErrorType type, String item, String message) {
        // Delegates with a null dataflow label, for errors that are not inside a nested flow.
        addError(type, item, null, message);
    }

    public void addError(ValidationErrorType type, String item, String dataflowLabel, String message) {
        errors.add(new ValidationError(type, item, dataflowLabel, message));
    }

    public void mergeResults(ValidationResults results) {
        // Appends the other results' errors in their order; the error objects are shared, which is
        // harmless because they are immutable.
        errors.addAll(results.errors);
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return errors.toString();
    }

    /**
     * One error: its type, the item (stage, field, ...) and the dataflow label of a nested flow.
     */
    public static class ValidationError implements Serializable {
        private final ValidationErrorType type;
        private final String item;
        private final String dataflowLabel;
        private final String message;

        public ValidationError(ValidationErrorType type, String item, String dataflowLabel, String message) {
            this.type = type;
            this.item = item;
            this.dataflowLabel = dataflowLabel;
            this.message = message;
        }

        public ValidationErrorType getType() {
            return type;
        }

        public String getItem() {
            return item;
        }

        public String getDataflowLabel() {
            return dataflowLabel;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            // Prints type, item and message, such as "Stage Reader: no input"; the dataflow label
            // is left out.
            return type + " " + item + ": " + message;
        }
    }
}
