/*
 * Stores stage type definitions through the entity manager, keyed by name. setEntityManager and
 * then start must run before any other call. save and delete both look a definition up by name
 * first, so save overwrites the entry for a known name and delete ignores a name it does not know.
 */
package com.pb.spectrum.platform.server.config.core.stage.persistence.impl;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.config.api.stage.StageTypeDefinition;
import com.pb.spectrum.platform.server.config.core.stage.persistence.StagePersistenceManager;

import java.util.List;

/**
 * Stage types in the entity store (vertices platform_Stage), one per stage name. Saving a known
 * name keeps its id, so the links of the stage vertex stay.
 */
public class StagePersistenceManagerImpl implements StagePersistenceManager {
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Registers the entity class so later queries and persists can use it.
     */
    public void start() {
        entityManager.registerEntity(StageTypeDefinition.class);
    }

    @Override
    public void save(StageTypeDefinition stageTypeDefinition) {
        // Reusing the stored id makes persist overwrite the existing entry instead of adding a
        // second one with the same name.
        StageTypeDefinition existing = load(stageTypeDefinition.getName());
        if (existing != null) {
            stageTypeDefinition.setId(existing.getId());
        }
        // Copies back the id the store assigns, which matters when the name was new.
        stageTypeDefinition.setId(entityManager.persist(stageTypeDefinition).getId());
    }

    @Override
    public void delete(String name) {
        StageTypeDefinition existing = load(name);
        // An unknown name leaves the store unchanged.
        if (existing != null) {
            entityManager.remove(StageTypeDefinition.class, existing.getId());
        }
    }

    @Override
    public StageTypeDefinition load(String name) {
        Select select = entityManager.createStatementBuilder().select(StageTypeDefinition.class)
                .where(StatementBuilder.eq("name", name));
        List<StageTypeDefinition> found = entityManager.<StageTypeDefinition>createQuery(select).execute().asList();
        // Returns null when nothing matches; if several entries share a name, only the first is
        // returned.
        return found.isEmpty() ? null : found.get(0);
    }
}
