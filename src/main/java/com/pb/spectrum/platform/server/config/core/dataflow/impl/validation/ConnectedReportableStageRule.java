/*
 * Reports reportable stages of a dataflow version that lead nowhere. validate first gathers every
 * stage named by any report input into a set. Then, for each stage whose metadata from the
 * StageDescriptorProvider marks it reportable, it checks each output port. A port with no channel
 * adds an error when no report reads the stage and the stage interface does not mark the port
 * optional. Stages that are not reportable are not checked by this rule.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.g1.dcg.stage.metadata.Port;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectedReportableStageRule implements ValidationRule {

    /**
     * {0} is filled with the stage label.
     */
    private static final MessageFormat NEEDS_CONNECTION_MESSAGE_FORMAT = new MessageFormat(
            "Reportable stage [{0}] should have a connection to another stage and/or a report.");

    private StageDescriptorProvider stageDescriptorProvider;

    public ConnectedReportableStageRule(StageDescriptorProvider stageDescriptorProvider) {
        this.stageDescriptorProvider = stageDescriptorProvider;
    }

    @Override
    public ValidationResults validate(Object obj) {
        assert (obj instanceof DataflowVersionDefinition);
        DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;

        ValidationResults validationResults = new ValidationResults();

        // each stage referenced by at least one report input definition is
        // considered to be connected for this rule
        Set<DataflowStageDefinition> connectedStages = new HashSet<DataflowStageDefinition>();
        for (DataflowReportDefinition report : dataflow.getReports()) {
            for (DataflowReportInputDefinition reportInput : report.getReportInputs()) {
                DataflowStageDefinition stage = reportInput.getDataflowStageDefinition();
                if (stage != null) {
                    connectedStages.add(stage);
                }
            }
        }

        for (DataflowStageDefinition stage : dataflow.getStages()) {
            // isReportable and the stage interface used for the optional check both come from this
            // per-stage metadata.
            StageMetadata stageDescriptor = stageDescriptorProvider.getStage(stage);

            if (stageDescriptor.isReportable()) {
                // if this stage is reportable, determine if any of its output ports is connected
                List<DataflowOutputPortDefinition> outputPorts = stage.getOutputPorts();
                for (DataflowOutputPortDefinition outputPort : outputPorts) {
                    // The dataflow port is matched to the declared port by name to read its
                    // optional flag.
                    Port port = stageDescriptor.getStageInterface().getOutputPort(outputPort.getPortName());

                    // All three conditions must hold. For example, a reportable stage with two
                    // unconnected required output ports and no report reading it gets two
                    // identical errors, one per port; if any report input names the stage, it gets
                    // none.
                    if ((outputPort.getChannel() == null) &&
                        (!connectedStages.contains(stage)) &&
                        (!port.isOptional())) {
                        validationResults.addError(ValidationErrorType.Stage, stage.getLabel(),
                                NEEDS_CONNECTION_MESSAGE_FORMAT.format(new Object[] { stage.getLabel() }));
                    }
                }
            }
        }

        return validationResults;
    }

}
