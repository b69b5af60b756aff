/*
 * Carries a process flow through export and import together with its exposed flag. The marshaller
 * reads both values and the unmarshaller fills both.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;

/**
 * A process flow as exported or imported: the flow and whether it was exposed.
 */
public class ImportedProcessflow {
    private boolean exposed;
    private ProcessFlowVersionDefinition processFlow;

    /**
     * Delegates to the wrapped flow, so setProcessFlow must come first; with no flow set this
     * throws NullPointerException.
     */
    public String getName() {
        return processFlow.getName();
    }

    public boolean isExposed() {
        return exposed;
    }

    public void setExposed(boolean exposed) {
        this.exposed = exposed;
    }

    public ProcessFlowVersionDefinition getProcessFlow() {
        return processFlow;
    }

    public void setProcessFlow(ProcessFlowVersionDefinition processFlow) {
        this.processFlow = processFlow;
    }
}
