/*
 * Stored form of a DB resource: its name, owning module, a maxActive count and a map of
 * properties. getProductName and getModuleName read through the module, and through the module's
 * product.
 */
package com.pb.spectrum.platform.server.config.core.resource.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;
import java.util.Map;

/**
 * The stored form of a DB resource of a module.
 */
@NodeEntity(name = "platform_ProductResourceInstance")
public class ProductResourceInstance implements Serializable {
    @Id
    private String id;
    private String name;
    private ProductResourceModule module;
    private int maxActive;
    private Map<String, String> properties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ProductResourceModule getModule() {
        return module;
    }

    public void setModule(ProductResourceModule module) {
        this.module = module;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    /**
     * Returns the held map itself, so changes to it change this instance.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Requires both module and the module's product to be set, or a NullPointerException is
     * thrown.
     */
    public String getProductName() {
        return module.getProduct().getName();
    }

    public String getModuleName() {
        return module.getName();
    }
}
