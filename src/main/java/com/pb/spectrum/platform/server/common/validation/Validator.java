/*
 * Declares a validator that checks an object and returns its errors as ValidationResults.
 */
package com.pb.spectrum.platform.server.common.validation;

public interface Validator {
    ValidationResults validate(Object obj);
}
