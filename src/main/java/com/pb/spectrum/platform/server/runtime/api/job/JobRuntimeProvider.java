package com.pb.spectrum.platform.server.runtime.api.job;

import java.util.List;

/**
 * The job runtime, as the configuration server sees it.
 */
public interface JobRuntimeProvider {
    /**
     * @return the streams of the job's stages
     */
    List<StageStreamLocation> getJobStreams(String jobName);
}
