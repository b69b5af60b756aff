/*
 * Declares storage of per-resource expiry settings: list all or by product and module, look up by
 * identifier or by its three strings, and separate create and update calls. No method declares a
 * checked exception.
 */
package com.pb.spectrum.platform.server.config.core.expiration;

import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;

import java.util.Collection;

/**
 * Stores the per-resource expiry settings.
 */
public interface ExpirationConfigurationStore {
    Collection<ExpirationConfiguration> listAll();

    Collection<ExpirationConfiguration> listByProductAndModule(String product, String module);

    ExpirationConfiguration get(ProductResourceIdentifier id);

    ExpirationConfiguration get(String product, String module, String resource);

    void create(ExpirationConfiguration configuration);

    void update(ExpirationConfiguration configuration);

    void delete(ProductResourceIdentifier id);
}
