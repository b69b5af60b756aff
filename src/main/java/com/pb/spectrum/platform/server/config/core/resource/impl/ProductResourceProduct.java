package com.pb.spectrum.platform.server.config.core.resource.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * The stored form of a product that owns DB resources; its id is its name.
 */
@NodeEntity(name = "platform_ProductResourceProduct")
public class ProductResourceProduct implements Serializable {
    @Id
    private String name;
    private String label;

    public ProductResourceProduct(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
