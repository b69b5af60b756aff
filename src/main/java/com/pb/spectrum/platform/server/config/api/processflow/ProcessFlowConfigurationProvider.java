package com.pb.spectrum.platform.server.config.api.processflow;

/**
 * What the process-flow runtime calls back when it registers or drops an activity.
 */
public interface ProcessFlowConfigurationProvider {
    void activityRegistered(ActivityMetadata metadata, boolean isUpdate) throws ProcessFlowConfigurationException;

    void activityUnregistered(ActivityMetadata metadata, boolean deleted) throws ProcessFlowConfigurationException;
}
