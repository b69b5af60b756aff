/*
 * An immutable, serializable pair of a stage name and its stream's URL, as JobRuntimeProvider
 * lists them for a job.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

import java.io.Serializable;

/**
 * The stream a stage of a job reads or writes.
 */
public class StageStreamLocation implements Serializable {
    private final String stageName;
    private final String streamURL;

    public StageStreamLocation(String stageName, String streamURL) {
        this.stageName = stageName;
        this.streamURL = streamURL;
    }

    public String getStageName() {
        return stageName;
    }

    public String getStreamURL() {
        return streamURL;
    }
}
