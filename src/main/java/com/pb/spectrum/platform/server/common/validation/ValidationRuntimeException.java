package com.pb.spectrum.platform.server.common.validation;

/**
 * Thrown by a rule that cannot go on; carries the results found so far.
 */
public class ValidationRuntimeException extends RuntimeException {
    private final ValidationResults results;

    public ValidationRuntimeException(ValidationResults results) {
        super(results.toString());
        this.results = results;
    }

    public ValidationResults getResults() {
        return results;
    }
}
