package com.pb.spectrum.platform.server.runtime.api.product.event;

import com.pb.spectrum.platform.server.common.api.event.ProductEvent;

/**
 * The runtime's entry for product events: handleEvent returns at once, handleSynchEvent returns
 * when the handlers are done and fails with their exceptions.
 */
public interface ProductEventRuntimePublisher {
    void handleEvent(ProductEvent event);

    void handleSynchEvent(ProductEvent event);
}
