package com.g1.dcg.server.security;

/**
 * Thrown when a user name and password do not authenticate.
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
