package com.pb.spectrum.platform.server.config.api.stage;

/**
 * Configuration of the stages available on the system. The runtime registers and unregisters
 * stages here; as a StageNameProvider it answers for the whole stage namespace.
 */
public interface StageConfigurationProvider extends StageNameProvider {
    void registerStage(StageRegistration stageRegistration);

    void unregisterStage(StageMetadata stageMetadata, boolean deleted);

    StageTypeDefinition getStageType(String stageName);
}
