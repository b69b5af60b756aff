/*
 * Keeps product resource instances in a HashMap keyed by product:module:name, with no persistence.
 * Keys come from the instance's module, that module's product, and the instance name. register
 * does nothing, and getModule builds new module objects instead of looking them up.
 */
package com.pb.spectrum.platform.server.config.core.resource.impl;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class InMemoryConfigurationStore implements ProductResourceConfigurationStore
{

    /**
     * Holds one entry per key; putting under an existing key replaces the earlier instance.
     */
    private Map<String, ProductResourceInstance> configurations = new HashMap<>();

    @Override public void create(ProductResourceInstance configuration)
    {
        // create behaves exactly like update: an instance with an existing key replaces the stored
        // one.
        configurations.put(createKey(configuration), configuration);
    }

    @Override
    public void update(ProductResourceInstance configuration)
    {
        configurations.put(createKey(configuration), configuration);
    }

    @Override
    public Collection<ProductResourceInstance> list(String product, String module)
    {
        Collection<ProductResourceInstance> productResources = new ArrayList<>();
        for (ProductResourceInstance resourceConfiguration : configurations.values()) {
            // Scans every stored value, comparing the product and module names reached through the
            // instance's module.
            if (resourceConfiguration.getModule().getProduct().getName().equals(product)
                && resourceConfiguration.getModule().getName().equals(module))
            {
                productResources.add(resourceConfiguration);
            }
        }
        return productResources;
    }

    @Override
    public void delete(String product, String module, String name)
    {
        // Removing a key that is not present leaves the map unchanged.
        configurations.remove(createKey(product, module, name));
    }

    @Override
    public ProductResourceInstance get(String product, String module, String name) throws ProductResourceConfigurationException {
        return configurations.get(createKey(product, module, name));
    }

    @Override
    public Collection<ProductResourceInstance> listAll() throws ProductResourceConfigurationException
    {
        // Returns the map's live values view, so later stores show through it and removals made on
        // it change this store.
        return configurations.values();
    }

    @Override
    public void register(String productName, String productLabel, String moduleName, String moduleLabel) throws ProductResourceConfigurationException {
    }

    private String createKey(ProductResourceInstance instance) {
        return createKey(instance.getModule().getProduct().getName(), instance.getModule().getName(), instance.getName());
    }

    private String createKey(String product, String module, String name) {
        return product + ":" + module + ":" + name;
    }

    @Override
    public ProductResourceModule getModule(String productName, String moduleName) throws ProductResourceConfigurationException
    {
        // A new module and product are created on each call, with labels equal to the names, so
        // the result is never null.
        return new ProductResourceModule(moduleName, moduleName, new ProductResourceProduct(productName, productName));
    }
}
