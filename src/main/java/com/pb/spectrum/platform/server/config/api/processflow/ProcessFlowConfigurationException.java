/*
 * A checked exception for process-flow configuration failures, built from either a message or a
 * wrapped cause.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

public class ProcessFlowConfigurationException extends Exception {
    public ProcessFlowConfigurationException(String message) {
        super(message);
    }

    public ProcessFlowConfigurationException(Throwable cause) {
        super(cause);
    }
}
