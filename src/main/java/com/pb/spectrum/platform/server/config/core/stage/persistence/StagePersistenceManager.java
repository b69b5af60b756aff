package com.pb.spectrum.platform.server.config.core.stage.persistence;

import com.pb.spectrum.platform.server.config.api.stage.StageTypeDefinition;

/**
 * Stored stage types, by stage name.
 */
public interface StagePersistenceManager {
    /**
     * Saves the definition; it has its id set afterwards.
     */
    void save(StageTypeDefinition stageTypeDefinition);

    void delete(String name);

    StageTypeDefinition load(String name);
}
