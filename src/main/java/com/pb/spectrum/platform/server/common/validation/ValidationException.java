package com.pb.spectrum.platform.server.common.validation;

/**
 * Thrown when a definition fails validation; carries the results.
 */
public class ValidationException extends Exception {
    private final ValidationResults results;

    public ValidationException(ValidationResults results) {
        super(results.toString());
        this.results = results;
    }

    public ValidationResults getResults() {
        return results;
    }
}
