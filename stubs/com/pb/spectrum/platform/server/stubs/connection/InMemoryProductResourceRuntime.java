// Stands in for the runtime's DB resource publisher (ProductResourceRuntimePublisher): instead of
// opening, changing and closing the pools of the DB resources, it keeps the resources it was told
// of in memory.
package com.pb.spectrum.platform.server.stubs.connection;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceEvent;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceEventType;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimePublisher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryProductResourceRuntime implements ProductResourceRuntimePublisher {
    private final Map<ProductResourceIdentifier, ProductResourceConfiguration> resources = new ConcurrentHashMap<>();

    @Override
    public void handleEvent(ProductResourceEvent event) {
        ProductResourceConfiguration configuration = event.getConfiguration();
        if (event.getType() == ProductResourceEventType.DELETE) {
            resources.remove(configuration.getId());
        } else {
            resources.put(configuration.getId(), configuration);
        }
    }

    /**
     * @return the resource as the runtime holds it, or null
     */
    public ProductResourceConfiguration getResource(ProductResourceIdentifier id) {
        return resources.get(id);
    }
}
