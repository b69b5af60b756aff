/*
 * Persists per-resource expiry settings as ExpirationConfiguration entities through the injected
 * entity manager, keyed by ProductResourceIdentifier. The entity manager must be set first, then
 * start must run to register the entity type before any query or write. Listing methods build
 * select statements; single lookups and deletes go straight to the entity manager by id.
 */
package com.pb.spectrum.platform.server.config.core.expiration.impl;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationStore;

import java.util.Collection;

/**
 * Keeps the per-resource expiry settings in the entity manager, by resource id.
 */
public class ExpirationConfigurationStoreImpl implements ExpirationConfigurationStore {
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Needs setEntityManager to have run already; the other methods assume the type is registered.
     */
    public void start() {
        entityManager.registerEntity(ExpirationConfiguration.class);
    }

    @Override
    public Collection<ExpirationConfiguration> listAll() {
        Select select = entityManager.createStatementBuilder().select(ExpirationConfiguration.class);
        return entityManager.<ExpirationConfiguration>createQuery(select).execute().asList();
    }

    @Override
    public Collection<ExpirationConfiguration> listByProductAndModule(String product, String module) {
        // The two bind markers are filled in the order addParameter is called: product first, then
        // module. Swapping the two calls below would swap the filters.
        Select select = entityManager.createStatementBuilder().select(ExpirationConfiguration.class)
            .where(StatementBuilder.and(StatementBuilder.eq("id.product", StatementBuilder.bindMarker()),
                StatementBuilder.eq("id.module", StatementBuilder.bindMarker())));
        select.addParameter(product);
        select.addParameter(module);
        return entityManager.<ExpirationConfiguration>createQuery(select).execute().asList();
    }

    @Override
    public ExpirationConfiguration get(ProductResourceIdentifier id) {
        return entityManager.find(ExpirationConfiguration.class, id);
    }

    @Override
    public ExpirationConfiguration get(String product, String module, String resource) {
        // Builds the composite id from the three names and delegates to the id-based lookup.
        return get(new ProductResourceIdentifier(product, module, resource));
    }

    @Override
    public void create(ExpirationConfiguration configuration) {
        entityManager.persist(configuration);
    }

    @Override
    public void update(ExpirationConfiguration configuration) {
        // Same call as create; the two methods differ only by name.
        entityManager.persist(configuration);
    }

    @Override
    public void delete(ProductResourceIdentifier id) {
        entityManager.remove(ExpirationConfiguration.class, id);
    }
}
