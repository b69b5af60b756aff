/*
 * Compares the ports that a stage definition in a dataflow declares with the ports that its stage
 * interface specifies. validate resolves the stage metadata through the StageConfigurationManager
 * and merges in the results of validateInputPorts and validateOutputPorts. Each side is skipped
 * when the metadata allows dynamic ports on that side. Input ports must match the specification
 * exactly in count and order. The output check makes room for optional ports: every required spec
 * must be present by name somewhere, and a second pass then compares by position.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;

import java.util.List;

public class PortMatchRule implements ValidationRule {

    private StageConfigurationManager stageManager;

    public PortMatchRule(StageConfigurationManager stageMgr) {
        stageManager = stageMgr;
    }

    @Override
    public ValidationResults validate(Object obj) {
        // This rule is applied to one stage definition at a time.
        assert (obj instanceof DataflowStageDefinition);

        ValidationResults results = new ValidationResults();

        DataflowStageDefinition dataflowStageDefinition = (DataflowStageDefinition) obj;

        StageMetadata descriptor = stageManager.getStage(dataflowStageDefinition);
        StageInterface stageInterface = descriptor.getStageInterface();
        // Stages that allow dynamic input ports skip the input check entirely, so their definition
        // may carry any number of input ports.
        if (!descriptor.isAllowDynamicInputPorts()) {
            results.mergeResults(validateInputPorts(dataflowStageDefinition.getLabel(), dataflowStageDefinition.getDataflowLabel(),
                    stageInterface.getInputPorts(), dataflowStageDefinition.getInputPorts()));
        }

        if (!descriptor.isAllowDynamicOutputPorts()) {
            results.mergeResults(validateOutputPorts(dataflowStageDefinition.getLabel(), dataflowStageDefinition.getDataflowLabel(),
                    stageInterface.getOutputPorts(), dataflowStageDefinition.getOutputPorts()));
        }

        return results;
    }

    /**
     * Builds and returns its own results, which validate merges into the overall results.
     */
    private ValidationResults validateInputPorts(String stageName, String dataflowLabel, List<Port> inputPortSpecs,
            List<DataflowInputPortDefinition> inputPortDefs) {
        ValidationResults results = new ValidationResults();

        // When the counts differ, only the count error is reported and names are not compared.
        if (inputPortSpecs.size() != inputPortDefs.size()) {
            results.addError(ValidationErrorType.Stage, stageName, dataflowLabel, "[" + stageName
                    + "] Number of input ports not correct.  Definition has " + inputPortDefs.size()
                    + " ports defined, but stage has " + inputPortSpecs.size() + " ports");
        } else {
            // Ports are paired by position, spec n with definition n. For example, specs [a, b]
            // with definitions [b, a] give two name errors, one per position.
            int index = 0;
            for (Port currentSpec : inputPortSpecs) {
                DataflowInputPortDefinition currentDef = inputPortDefs.get(index++);
                if (!currentSpec.getName().equals(currentDef.getPortName())) {
                    results.addError(ValidationErrorType.Stage, stageName, dataflowLabel, "[" + stageName + "] Input port name ["
                            + currentDef.getPortName() + "] does not match stage port name [" + currentSpec.getName() + "].");
                }
            }
        }

        return results;
    }

    /**
     * Runs two passes over the same lists: a name search for each required spec, then a positional
     * comparison.
     */
    private ValidationResults validateOutputPorts(String stageName, String dataflowLabel, List<Port> outputPortSpecs,
            List<DataflowOutputPortDefinition> outputPortDefs) {
        ValidationResults results = new ValidationResults();

        // Iterate over the Port definitions in the stage design.
        for (Port spec : outputPortSpecs) {

            // Skip the optional output port.
            if (spec.isOptional()) {
                // Optional specs are skipped here, so a missing optional port is not an error.
                continue;
            }
            String specName = spec.getName();
            boolean found = false;

            // Iterate over the output ports defined for the stage
            // in the dataflow to see if the mandatory port is
            // defined.
            for (int i = 0; i < outputPortDefs.size() && !found; i++) {
                // The loop stops at the first match. For example, spec "out" with definitions
                // ["err", "out"] is found at index 1.
                found = outputPortDefs.get(i).getPortName().equals(specName);
            }
            if (!found) {
                results.addError(ValidationErrorType.Stage, stageName, dataflowLabel, "[" + stageName + "] Required output port ["
                        + specName + "] is not defined.");
            }
        }

        // This second pass compares by position. Definitions past the declared ports are reported
        // as a wrong number of output ports.
        int index = 0;
        for (DataflowOutputPortDefinition portDef : outputPortDefs) {
            // With 2 specs and 3 definitions, the third definition adds one count error and the
            // loop stops, so this error is added at most once.
            if (index >= outputPortSpecs.size()) {
                results.addError(ValidationErrorType.Stage, stageName, dataflowLabel, "[" + stageName
                        + "] Number of output ports not correct.  Definition has " + outputPortDefs.size()
                        + " ports defined, but stage has " + outputPortSpecs.size() + " ports");
                break;
            }
            Port currentSpec = outputPortSpecs.get(index);

            // A name difference is allowed at a position whose spec is optional. For example,
            // specs [main, opt] with definitions [main, other] add no error in this pass. This
            // error is added through the overload that takes no dataflow label.
            if (!currentSpec.getName().equals(portDef.getPortName()) && (!currentSpec.isOptional())) {
                results.addError(ValidationErrorType.Stage, stageName, "[" + stageName + "] Output port name ["
                        + portDef.getPortName() + "] does not match stage port name [" + currentSpec.getName() + "].");
            }
            index++;
        }

        return results;
    }
}
