package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A product that owns DB resources, with its modules by name.
 */
public class ProductResourceManagerRegistration implements Serializable {
    private final String name;
    private final String label;
    private final Map<String, ProductResourceModuleRegistration> modules = new ConcurrentHashMap<>();

    public ProductResourceManagerRegistration(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Collection<ProductResourceModuleRegistration> getModules() {
        return modules.values();
    }

    /**
     * Adds the module or replaces the one of the same name.
     */
    public void addModule(ProductResourceModuleRegistration module) {
        modules.put(module.getName(), module);
    }

    public void removeModule(String moduleName) {
        modules.remove(moduleName);
    }
}
