package com.pb.spectrum.platform.server.config.core.resource;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceManagerRegistrations;

/**
 * Product Resource Configuration Manager
 */
public interface ProductResourceConfigurationManager extends ProductResourceConfigurationProvider
{

    /**
     * Returns the product resource manager registrations
     *
     * @return the {@link ProductResourceManagerRegistrations}
     */
    ProductResourceManagerRegistrations getProductResourceManagerRegistrations();

    /**
     * Updates a product resource configuration
     *
     * @throws ProductResourceConfigurationException if an update failed
     *
     * @param configuration The configuration to be updated
     */
    void update(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException;

    /**
     * Deletes a product resource configuration
     *
     * @throws ProductResourceConfigurationException if a delete failed
     *
     * @param identifier the configuration to delete
     */
    void delete(ProductResourceIdentifier identifier) throws ProductResourceConfigurationException;

}
