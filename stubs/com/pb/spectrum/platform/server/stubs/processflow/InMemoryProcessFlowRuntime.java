// Stand-in for the server's process-flow and job runtime: the catalogue of activities it offers
// and the streams of each job's stages, kept in memory. Registering or dropping an activity calls
// the configuration back, as the runtime does.
package com.pb.spectrum.platform.server.stubs.processflow;

import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryProcessFlowRuntime implements ProcessFlowRuntimeProvider, JobRuntimeProvider {
    private final Map<String, ActivityMetadata> activities = new ConcurrentHashMap<>();
    private final Map<String, List<StageStreamLocation>> jobStreams = new ConcurrentHashMap<>();
    private ProcessFlowConfigurationProvider processFlowConfigurationProvider;

    public void setProcessFlowConfigurationProvider(ProcessFlowConfigurationProvider provider) {
        this.processFlowConfigurationProvider = provider;
    }

    /**
     * Registers the activity (again, when one of that name is registered) and tells the
     * configuration.
     */
    public void registerActivity(ActivityMetadata metadata) throws ProcessFlowConfigurationException {
        boolean isUpdate = activities.put(metadata.getName(), metadata) != null;
        processFlowConfigurationProvider.activityRegistered(metadata, isUpdate);
    }

    public void unregisterActivity(String name, boolean deleted) throws ProcessFlowConfigurationException {
        ActivityMetadata metadata = activities.remove(name);
        if (metadata != null) {
            processFlowConfigurationProvider.activityUnregistered(metadata, deleted);
        }
    }

    public void setJobStreams(String jobName, List<StageStreamLocation> streams) {
        jobStreams.put(jobName, streams);
    }

    @Override
    public Collection<ActivityMetadata> listAllActivities() {
        return new ArrayList<>(activities.values());
    }

    /**
     * @return the activity of that name; a type, when given, must match
     */
    @Override
    public ActivityMetadata getActivity(String name, String type) {
        ActivityMetadata metadata = name == null ? null : activities.get(name);
        return metadata == null || type != null && !type.equals(metadata.getType()) ? null : metadata;
    }

    @Override
    public List<StageStreamLocation> getJobStreams(String jobName) {
        return jobStreams.get(jobName);
    }
}
