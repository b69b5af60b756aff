/*
 * Stored module entity that links a name and label to its owning product; ProductResourceInstance
 * reads its name and product through it.
 */
package com.pb.spectrum.platform.server.config.core.resource.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * The stored form of a module of a product that owns DB resources.
 */
@NodeEntity(name = "platform_ProductResourceModule")
public class ProductResourceModule implements Serializable {
    @Id
    private String id;
    private String name;
    private String label;
    private ProductResourceProduct product;

    /**
     * The constructor leaves id null until setId is called.
     */
    public ProductResourceModule(String name, String label, ProductResourceProduct product) {
        this.name = name;
        this.label = label;
        this.product = product;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * label can be changed, but this class gives no getter for it.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public ProductResourceProduct getProduct() {
        return product;
    }
}
