package com.pb.spectrum.platform.server.config.core.job;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;

import java.util.List;

/**
 * Defaults for running jobs, and the exposed jobs.
 */
public interface JobConfigurationManager {
    void setMaximumMalformedRecords(long maximumMalformedRecords);

    List<String> listExposedJobs() throws DataflowConfigurationException;
}
