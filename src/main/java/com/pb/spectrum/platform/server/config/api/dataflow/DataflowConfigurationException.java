/*
 * Checked exception for dataflow configuration failures, carrying either a message or a cause.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

public class DataflowConfigurationException extends Exception {
    public DataflowConfigurationException(String message) {
        super(message);
    }

    public DataflowConfigurationException(Throwable cause) {
        super(cause);
    }
}
