/*
 * Passes product events on to the runtime.
 */
package com.pb.spectrum.platform.server.config.api.product.event;

import com.pb.spectrum.api.event.ProductEventException;
import com.pb.spectrum.platform.server.common.api.event.ProductEvent;

/**
 * Sends product events to the runtime.
 */
public interface ProductEventConfigurationProvider {
    void handleEvent(ProductEvent productEvent);

    /**
     * The synchronous variant, whose failures reach the caller as ProductEventException;
     * handleEvent declares no checked exception.
     */
    void handleSynchEvent(ProductEvent event) throws ProductEventException;
}
