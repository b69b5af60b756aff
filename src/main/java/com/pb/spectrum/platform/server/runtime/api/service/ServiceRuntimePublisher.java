package com.pb.spectrum.platform.server.runtime.api.service;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

/**
 * Tells the runtime about changed and removed services.
 */
public interface ServiceRuntimePublisher {
    void serviceUpdated(ServiceConfiguration service);

    void serviceRemoved(ServiceConfiguration service) throws ServiceRuntimeException;
}
