package com.pb.spectrum.platform.server.config.api.stage;

/**
 * Something that owns names in the stage namespace.
 */
public interface StageNameProvider {
    boolean isStageNameAvailable(String stageName);
}
