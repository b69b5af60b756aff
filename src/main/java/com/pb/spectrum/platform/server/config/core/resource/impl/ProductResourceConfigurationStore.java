/*
 * Storage contract used by the configuration manager. It reads, writes and lists resource
 * instances addressed by product, module and name, and it registers product and module pairs with
 * their labels so that getModule can later supply the module an instance belongs to.
 */
package com.pb.spectrum.platform.server.config.core.resource.impl;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;

import java.util.Collection;

public interface ProductResourceConfigurationStore {

	/**
	 * The manager treats a null result as "no such resource".
	 */
	public ProductResourceInstance get(String product, String module, String name) throws ProductResourceConfigurationException;

	public void create(ProductResourceInstance instance) throws ProductResourceConfigurationException;

	public void update(ProductResourceInstance instance) throws ProductResourceConfigurationException;

	public Collection<ProductResourceInstance> list(String product, String module) throws ProductResourceConfigurationException;

	public Collection<ProductResourceInstance> listAll() throws ProductResourceConfigurationException;

	public void delete(String product, String module, String name) throws ProductResourceConfigurationException;

    public void register(String product, String productLabel, String module, String moduleLabel) throws ProductResourceConfigurationException;

    /**
     * Used when converting a configuration so the instance is attached to its registered module.
     */
    ProductResourceModule getModule(String product, String module) throws ProductResourceConfigurationException;
}
