/*
 * Contract for managing stored service configurations on top of the read operations it inherits: a
 * caller can replace a whole service, list the services tied to one server, or move a service to
 * another server.
 */
package com.pb.spectrum.platform.server.config.core.service;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationException;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationProvider;

import java.util.Collection;

public interface ServiceConfigurationManager extends ServiceConfigurationProvider {
    public void updateService(ServiceConfiguration service) throws ServiceConfigurationException;

    public Collection<ServiceConfiguration> getServices(String serverId);
    
    public void updateRouting(String serviceName, String serverId) throws ServiceConfigurationException;
}
