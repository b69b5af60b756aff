/*
 * Lets callers list every activity the process-flow runtime knows, or look one up by its name and
 * type together.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow;

import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;

import java.util.Collection;

/**
 * The process-flow runtime's catalogue of activities.
 */
public interface ProcessFlowRuntimeProvider {
    Collection<ActivityMetadata> listAllActivities();

    ActivityMetadata getActivity(String name, String type);
}
