/*
 * Stores product resource instances, products and modules through an EntityManager, addressing
 * them by colon-joined string keys. Call start first so the three entity classes are registered
 * before any find, persist, remove or query. create and update both stamp the composite id and
 * then persist. register creates or relabels a product and then its module, and the per-module
 * listing is built by filtering the full listing in memory.
 */
package com.pb.spectrum.platform.server.config.core.resource.impl;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.core.metadata.PlatformMetadataConfigurationManager;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

public class EntityManagerProductResourceConfigurationStore implements ProductResourceConfigurationStore
{

    private EntityManager entityManager;

    private PlatformMetadataConfigurationManager platformMetadataConfigurationManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setPlatformMetadataConfigurationManager(PlatformMetadataConfigurationManager platformMetadataConfigurationManager) {
        this.platformMetadataConfigurationManager = platformMetadataConfigurationManager;
    }

    /**
     * Registers each entity class with the EntityManager; later finds and queries on these types
     * rely on it.
     */
    public void start() {
        entityManager.registerEntity(ProductResourceInstance.class);
        entityManager.registerEntity(ProductResourceProduct.class);
        entityManager.registerEntity(ProductResourceModule.class);
    }

    @Override
    public ProductResourceInstance get(String product, String module, String name) throws ProductResourceConfigurationException
    {
        // The lookup key has the form product:module:name.
        return entityManager.find(ProductResourceInstance.class, getResourceId(product, module, name));
    }

    @Override
    @Transactional
    public void create(ProductResourceInstance configuration) throws ProductResourceConfigurationException
    {
        // The id comes from the instance's own fields, for example product "geo", module "core"
        // and name "db1" give "geo:core:db1"; any id the caller set is overwritten.
        configuration.setId(getResourceId(configuration));
        entityManager.persist(configuration);
    }

    @Override
    @Transactional
    public void update(ProductResourceInstance configuration) throws ProductResourceConfigurationException
    {
        // The steps are the same as create, so which instance is stored depends only on the
        // recomputed composite id.
        configuration.setId(getResourceId(configuration));
        entityManager.persist(configuration);
    }

    @Override
    public Collection<ProductResourceInstance> listAll() throws ProductResourceConfigurationException {
        Select select = entityManager.createStatementBuilder().select(ProductResourceInstance.class);
        // try-with-resources closes the query once its results have been copied into a new list.
        try (Query<ProductResourceInstance> q = entityManager.createQuery(select)) {
            return q.execute().asList().stream()
                    .collect(Collectors.toList());
        }
    }

    @Override
    public Collection<ProductResourceInstance> list(String product, String module) throws ProductResourceConfigurationException
    {
        // Every stored instance is loaded and then filtered in memory, so the cost grows with the
        // total count rather than the size of one module.
        return listAll().stream()
                        .filter(r -> r.getProductName().equals(product) && r.getModuleName().equals(module))
                        .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void delete(String product, String module, String name) throws ProductResourceConfigurationException
    {
        // Removal uses the same product:module:name key that create and update wrote.
        entityManager.remove(ProductResourceInstance.class, getResourceId(product, module, name));
    }

    @Override
    @Transactional
    public void register(String productName, String productLabel, String moduleName, String moduleLabel) throws ProductResourceConfigurationException {
        // Products are keyed by the plain product name, while modules use the product:module key.
        ProductResourceProduct product = entityManager.find(ProductResourceProduct.class, productName);
        if (product == null) {
            // The instance returned by persist is the one passed on to a new module as its
            // product.
            product = entityManager.persist(new ProductResourceProduct(productName, productLabel));
        } else {
            product.setLabel(productLabel);
            product = entityManager.persist(product);
        }
        ProductResourceModule module = getModule(productName, moduleName);
        if (module == null) {
            // A new module needs its id set explicitly, for example product "geo" and module
            // "core" give "geo:core", so that getModule can find it later.
            module = new ProductResourceModule(moduleName, moduleLabel, product);
            module.setId(getModuleId(productName, moduleName));
            module = entityManager.persist(module);
        } else {
            // An existing module only gets its label refreshed; its link to the product is left as
            // it was.
            module.setLabel(moduleLabel);
            module = entityManager.persist(module);
        }

    }

    @Override
    public ProductResourceModule getModule(String productName, String moduleName) throws ProductResourceConfigurationException
    {
        return entityManager.find(ProductResourceModule.class, getModuleId(productName, moduleName));
    }

    public String getResourceId(ProductResourceInstance instance) {
        return getResourceId(instance.getProductName(), instance.getModuleName(), instance.getName());
    }

    public String getResourceId(String product, String module, String name) {
        return product + ":" + module + ":" + name;
    }

    public String getModuleId(String product, String module) {
        return product + ":" + module;
    }
}
