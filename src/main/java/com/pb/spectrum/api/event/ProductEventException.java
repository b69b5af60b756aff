package com.pb.spectrum.api.event;

import java.util.Collection;

/**
 * Thrown when a product event could not be handled; every handler failure is kept as a suppressed
 * exception, the first one also as the cause.
 */
public class ProductEventException extends Exception {
    public ProductEventException(Collection<Exception> causes) {
        super("Product event failed in " + causes.size() + " handler(s)",
              causes.isEmpty() ? null : causes.iterator().next());
        for (Exception cause : causes) {
            addSuppressed(cause);
        }
    }
}
