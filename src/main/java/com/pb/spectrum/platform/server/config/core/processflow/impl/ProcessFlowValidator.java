/*
 * Checks each activity of a process flow version against the process-flow runtime and collects one
 * Stage error, keyed by the activity label, for each activity the runtime cannot resolve. The
 * runtime provider must be injected through its setter before validate runs.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.Validator;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeProvider;

/**
 * Validates a process flow: every activity must be one the process-flow runtime offers.
 */
public class ProcessFlowValidator implements Validator {
    private ProcessFlowRuntimeProvider processFlowRuntimeProvider;

    public void setProcessFlowRuntimeProvider(ProcessFlowRuntimeProvider processFlowRuntimeProvider) {
        this.processFlowRuntimeProvider = processFlowRuntimeProvider;
    }

    @Override
    public ValidationResults validate(Object processFlow) {
        ValidationResults results = new ValidationResults();
        // The argument must be a ProcessFlowVersionDefinition; anything else fails with
        // ClassCastException.
        for (ProcessFlowActivityDefinition activity : ((ProcessFlowVersionDefinition) processFlow).getActivities()) {
            // The lookup uses both the activity name and its type, and a null result counts as
            // unknown.
            if (processFlowRuntimeProvider.getActivity(activity.getActivityName(), activity.getType()) == null) {
                results.addError(ValidationErrorType.Stage, activity.getLabel(),
                        "Unknown activity: " + activity.getActivityName());
            }
        }
        // The results are empty when every activity resolves or the flow has no activities.
        return results;
    }
}
