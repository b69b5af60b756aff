package com.pb.spectrum.api.datamanager;

/**
 * Thrown when a product data set cannot be registered or deleted.
 */
public class DataManagerException extends Exception {
    public DataManagerException(Throwable cause) {
        super(cause);
    }
}
