/*
 * Checked exception for conversion configuration failures, made from a message or a wrapped cause.
 */
package com.pb.spectrum.platform.server.config.core.convert;

public class ConversionConfigurationException extends Exception {

    public ConversionConfigurationException(String message) {
        super(message);
    }

    public ConversionConfigurationException(Throwable cause) {
        super(cause);
    }
}
