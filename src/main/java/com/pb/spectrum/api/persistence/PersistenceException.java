/*
 * Unchecked wrapper that carries a persistence failure as its cause.
 */
package com.pb.spectrum.api.persistence;

public class PersistenceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
