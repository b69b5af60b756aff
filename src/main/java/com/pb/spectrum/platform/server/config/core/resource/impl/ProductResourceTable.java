/*
 * Names the product resource table, its product, module and resource name columns, its key and
 * value columns, and the select queries built from them.
 */
package com.pb.spectrum.platform.server.config.core.resource.impl;

public interface ProductResourceTable {

	String NAME = "SPECTRUM_PRODUCT_RESOURCES";

	String PRODUCT_COLUMN = "PRODUCT_NAME";
	String MODULE_COLUMN = "MODULE_NAME";
	String RESOURCE_COLUMN = "RESOURCE_NAME";
	String KEY_COLUMN = "KEY_FIELD";
	String VALUE_COLUMN = "VALUE_FIELD";

	String QUERY_ALL = "select * from " + NAME;
	/**
	 * Expands to "select * from SPECTRUM_PRODUCT_RESOURCES where PRODUCT_NAME=? AND MODULE_NAME=?
	 * ORDER BY RESOURCE_NAME", with the product bound first and the module second.
	 */
	String QUERY_MODULE = QUERY_ALL + " where " + PRODUCT_COLUMN + "=? AND " + MODULE_COLUMN + "=? ORDER BY " + RESOURCE_COLUMN;
	/**
	 * Adds the resource name as a third bound parameter after product and module.
	 */
	String QUERY_RESOURCE = QUERY_ALL + " where " + PRODUCT_COLUMN + "=? AND " + MODULE_COLUMN + "=? AND " + RESOURCE_COLUMN + "=?";
}
