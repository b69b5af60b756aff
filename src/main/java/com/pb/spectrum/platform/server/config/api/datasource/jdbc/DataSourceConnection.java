/*
 * Holds a JDBC connection's id, name and driver, all fixed at construction, and its option values
 * keyed by option name.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A named JDBC connection: its driver and its options (the values of the driver's properties).
 */
public class DataSourceConnection implements Serializable {

    private String id;
    private String name;
    private DataSourceDriver dataSourceDriver;
    /**
     * Starts empty. setOptions swaps in the caller's map itself, and getOptions returns the live
     * map.
     */
    private Map<String, String> options = new HashMap<String, String>();

    public DataSourceConnection(String id, String name, DataSourceDriver dataSourceDriver) {
        this.id = id;
        this.name = name;
        this.dataSourceDriver = dataSourceDriver;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DataSourceDriver getDataSourceDriver() {
        return dataSourceDriver;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    @Override
    public String toString() {
        // Prints the name followed by the driver name, e.g. "orders (Oracle)". With no driver it
        // prints "orders (null)".
        return name + " (" + (dataSourceDriver == null ? null : dataSourceDriver.getName()) + ")";
    }
}
