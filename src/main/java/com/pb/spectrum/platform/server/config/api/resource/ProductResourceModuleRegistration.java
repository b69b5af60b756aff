package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;

/**
 * A module of a product that owns DB resources; its label names its ACL type "DB Resource.label".
 */
public class ProductResourceModuleRegistration implements Serializable {
    private final String name;
    private final String label;

    public ProductResourceModuleRegistration(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}
