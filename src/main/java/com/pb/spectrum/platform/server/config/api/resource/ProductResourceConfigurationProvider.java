package com.pb.spectrum.platform.server.config.api.resource;

import java.util.Collection;

/**
 * Gives the DB resources of a product module, of this and of the remote servers.
 */
public interface ProductResourceConfigurationProvider {
    Collection<ProductResourceDescriptor> listProductResourceDescriptors(String product, String module)
            throws ProductResourceConfigurationException;
}
