/*
 * A mutable description of one DB resource: its identifier, its pool size and its string
 * properties.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.Map;

/**
 * A DB resource: its identifier, the size of its pool and its properties.
 */
public class ProductResourceConfiguration implements Serializable {
    private ProductResourceIdentifier id;
    /**
     * Stays 0 unless setMaxActive is called, because neither constructor sets it.
     */
    private int maxActive;
    private Map<String, String> properties;

    public ProductResourceConfiguration() {
    }

    /**
     * Keeps the given map itself, not a copy. The no-argument constructor leaves both id and
     * properties null.
     */
    public ProductResourceConfiguration(ProductResourceIdentifier id, Map<String, String> properties) {
        this.id = id;
        this.properties = properties;
    }

    public ProductResourceIdentifier getId() {
        return id;
    }

    public void setId(ProductResourceIdentifier id) {
        this.id = id;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Shows only the identifier. String.valueOf returns "null" when no id has been set.
     */
    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
