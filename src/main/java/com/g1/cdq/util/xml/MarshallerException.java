/*
 * Checked exception that wraps the cause of a failed XML mapping.
 */
package com.g1.cdq.util.xml;

public class MarshallerException extends Exception {
    public MarshallerException(Throwable cause) {
        super(cause);
    }
}
