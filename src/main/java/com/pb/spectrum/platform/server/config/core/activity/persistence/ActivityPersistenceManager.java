package com.pb.spectrum.platform.server.config.core.activity.persistence;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.config.api.activity.ActivityTypeDefinition;

/**
 * Stores the registered activity types (platform_Activity vertices, by name).
 */
public class ActivityPersistenceManager {
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void start() {
        entityManager.registerEntity(ActivityTypeDefinition.class);
    }

    /**
     * Stores the activity type, in place of the stored one of that name.
     */
    public void save(ActivityTypeDefinition definition) {
        entityManager.persist(definition);
    }

    public void delete(String name) {
        entityManager.remove(ActivityTypeDefinition.class, name);
    }
}
