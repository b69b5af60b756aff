/*
 * Signals a failed login, as declared by ProductSecurityManager.login.
 */
package com.pb.spectrum.api.security;

public class ProductAuthenticationException extends ProductSecurityException {

    private static final long serialVersionUID = 1L;

    public ProductAuthenticationException(String message) {
        super(message);
    }
}
