/*
 * Signals that a process flow with the given name is already stored. The message appends that name
 * to a fixed prefix.
 */
package com.pb.spectrum.platform.server.config.core.processflow;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;

public class ProcessFlowExistsException extends ProcessFlowConfigurationException {
    public ProcessFlowExistsException(String processFlowName) {
        super("Process flow already exists: " + processFlowName);
    }
}
