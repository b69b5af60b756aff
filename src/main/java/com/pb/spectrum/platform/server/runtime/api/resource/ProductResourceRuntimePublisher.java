package com.pb.spectrum.platform.server.runtime.api.resource;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceEvent;

/**
 * Applies the creation, change and removal of DB resources to the runtime (their pools).
 */
public interface ProductResourceRuntimePublisher {
    void handleEvent(ProductResourceEvent event);
}
