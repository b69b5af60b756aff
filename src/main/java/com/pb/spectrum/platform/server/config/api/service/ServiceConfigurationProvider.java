/*
 * A registry of deployed services keyed by name. getService signals an unknown name with
 * ServiceNotFoundConfigurationException, while adding, updating and removing report failures as
 * ServiceConfigurationException.
 */
package com.pb.spectrum.platform.server.config.api.service;

import java.util.Collection;

/**
 * Deployed services, as the runtime adds and removes them.
 */
public interface ServiceConfigurationProvider {
    ServiceConfiguration getService(String serviceName) throws ServiceNotFoundConfigurationException;

    Collection<ServiceConfiguration> listServices();

    void addOrUpdateService(ServiceConfiguration service) throws ServiceConfigurationException;

    void removeService(String serviceName) throws ServiceConfigurationException;
}
