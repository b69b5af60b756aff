/*
 * Reports ports of one dataflow stage definition that have no channel. validate looks up the stage
 * metadata from the StageDescriptorProvider. If none is found, it records the error and throws a
 * ValidationRuntimeException carrying the results, so no port is checked. Otherwise every input
 * port must have a channel. An unconnected output port is allowed when the interface marks it
 * optional or the stage is reportable.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.g1.dcg.stage.metadata.Port;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationRuntimeException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;

import java.util.List;

/**
 * Validation rule to detect unconnected stages in dataflow
 */
public class UnconnectedStageRule implements ValidationRule {

    private StageDescriptorProvider stageDescriptorProvider;

    public UnconnectedStageRule(StageDescriptorProvider stageManager) {
        stageDescriptorProvider = stageManager;
    }

    @Override
    public ValidationResults validate(Object obj) {
        assert (obj instanceof DataflowStageDefinition);

        ValidationResults results = new ValidationResults();
        DataflowStageDefinition stage = (DataflowStageDefinition) obj;

        StageMetadata descriptor = stageDescriptorProvider.getStage(stage);
        if (descriptor == null) {
            // Falls back to the stage name when the label is null or empty.
            String name = stage.getLabel() != null && !stage.getLabel().isEmpty() ? stage.getLabel() : stage.getStageName();
            results.addError(ValidationErrorType.Stage, name, "",
                    "Unable to find stage: " + name);
            // The results reach the caller through the exception instead of the return value; the
            // port checks below need the descriptor.
            throw new ValidationRuntimeException(results);
        }

        // make sure each stage's inputports is connected
        List<DataflowInputPortDefinition> inputPorts = stage.getInputPorts();
        // Input ports have no optional exemption here; each one with a null channel adds its own
        // error.
        for (DataflowInputPortDefinition inputPort : inputPorts) {
            if (inputPort.getChannel() == null) {
                results.addError(ValidationErrorType.Stage, stage.getLabel(), stage.getDataflowLabel(), "Input Port ("
                        + inputPort.getPortName() + ") on stage (" + stage.getLabel() + ") is unconnected");
            }
        }

        // Make sure each output port is connected
        List<DataflowOutputPortDefinition> outputPorts = stage.getOutputPorts();
        for (DataflowOutputPortDefinition outputPort : outputPorts) {
            if (outputPort.getChannel() == null) {
                // A port name the interface does not declare gives null, which counts as required
                // and is reported.
                Port port = descriptor.getStageInterface().getOutputPort(outputPort.getPortName());
                // If the port is optional, it is allowed to be unconnected. Continue.
                if ((port != null && port.isOptional()) || descriptor.isReportable()) {
                    continue;
                }
                results.addError(ValidationErrorType.Stage, stage.getLabel(), stage.getDataflowLabel(), "Output Port ("
                        + outputPort.getPortName() + ") on stage (" + stage.getLabel() + ") is unconnected");
            }
        }

        return results;
    }
}
