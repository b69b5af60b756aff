/*
 * An immutable message telling the runtime that a DB resource was created, updated or deleted,
 * together with that resource's configuration.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;

/**
 * A change of a DB resource, for the runtime.
 */
public class ProductResourceEvent implements Serializable {
    private final ProductResourceEventType type;
    /**
     * Held by reference, so later changes to the configuration object show through this event.
     */
    private final ProductResourceConfiguration configuration;

    public ProductResourceEvent(ProductResourceEventType type, ProductResourceConfiguration configuration) {
        this.type = type;
        this.configuration = configuration;
    }

    public ProductResourceEventType getType() {
        return type;
    }

    public ProductResourceConfiguration getConfiguration() {
        return configuration;
    }
}
