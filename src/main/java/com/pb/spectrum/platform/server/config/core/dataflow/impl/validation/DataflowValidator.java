package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.Validator;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates a dataflow with its rules, in the configured order: first the stage rules, each on
 * every stage (including the stages of embedded child flows), then the dataflow rules on the
 * definition. The first rule that reports errors ends the validation, because later rules take
 * for granted what earlier ones check (for example that every stage is deployed).
 */
public class DataflowValidator implements Validator {
    private List<ValidationRule> stageRules = new ArrayList<>();
    private List<ValidationRule> dataflowRules = new ArrayList<>();

    public void setStageRules(List<ValidationRule> stageRules) {
        this.stageRules = stageRules;
    }

    public void setDataflowRules(List<ValidationRule> dataflowRules) {
        this.dataflowRules = dataflowRules;
    }

    @Override
    public ValidationResults validate(Object obj) {
        DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;
        List<DataflowStageDefinition> stages = new ArrayList<>();
        addStages(dataflow, stages);

        ValidationResults results = new ValidationResults();
        for (ValidationRule rule : stageRules) {
            for (DataflowStageDefinition stage : stages) {
                results.mergeResults(rule.validate(stage));
            }
            if (!results.isSuccess()) {
                return results;
            }
        }
        for (ValidationRule rule : dataflowRules) {
            results.mergeResults(rule.validate(dataflow));
            if (!results.isSuccess()) {
                return results;
            }
        }
        return results;
    }

    private static void addStages(DataflowVersionDefinition dataflow, List<DataflowStageDefinition> stages) {
        for (DataflowStageDefinition stage : dataflow.getStages()) {
            stages.add(stage);
            if (stage.getChildDataflowVersionDefinition() != null) {
                addStages(stage.getChildDataflowVersionDefinition(), stages);
            }
        }
    }
}
