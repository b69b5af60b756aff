/*
 * Declares a rule that checks one object and reports its findings as ValidationResults.
 */
package com.pb.spectrum.platform.server.common.validation;

public interface ValidationRule {
    ValidationResults validate(Object obj);
}
