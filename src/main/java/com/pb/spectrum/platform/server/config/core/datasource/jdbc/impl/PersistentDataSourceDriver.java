/*
 * Holds the stored state of one JDBC driver as a graph vertex, keyed by id. The constructor sets
 * every field except storedProcedureClassName and driverURLs; those two start as null and an empty
 * list and can only be filled through their setters afterwards. The lists are held and returned as
 * the same objects, not copies, so a change made through a getter changes the stored driver.
 */
package com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverParameter;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored form of a JDBC driver created by a user, or of the user's changes to a deployed one.
 */
@NodeEntity(name = "PersistentDataSourceDriver")
public class PersistentDataSourceDriver implements Serializable {
    @Id
    private String id;
    private String name;
    private String autoDeployedName;
    private String jdbcDriverClassName;
    private String connectionStringTemplate;
    private String storedProcedureClassName;
    private boolean readOnly;
    private boolean autoDeployed;
    /**
     * The initializer is replaced by the constructor's argument, so this list is whatever the
     * caller passed, null included.
     */
    private List<DataSourceDriverParameter> parameters = new ArrayList<DataSourceDriverParameter>();
    /**
     * The constructor never sets this list, so it stays empty until setDriverURLs replaces it,
     * possibly with null.
     */
    private List<DataSourceDriverURL> driverURLs = new ArrayList<DataSourceDriverURL>();

    /**
     * readOnly and autoDeployed are adjacent booleans, and several strings sit next to each other,
     * so swapped arguments compile silently.
     */
    public PersistentDataSourceDriver(String id, String name, String autoDeployedName, String jdbcDriverClassName,
            String connectionStringTemplate, boolean readOnly, boolean autoDeployed,
            List<DataSourceDriverParameter> parameters) {
        this.id = id;
        this.name = name;
        this.autoDeployedName = autoDeployedName;
        this.jdbcDriverClassName = jdbcDriverClassName;
        this.connectionStringTemplate = connectionStringTemplate;
        this.readOnly = readOnly;
        this.autoDeployed = autoDeployed;
        this.parameters = parameters;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAutoDeployedName() {
        return autoDeployedName;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public String getConnectionStringTemplate() {
        return connectionStringTemplate;
    }

    public String getStoredProcedureClassName() {
        return storedProcedureClassName;
    }

    public void setStoredProcedureClassName(String storedProcedureClassName) {
        this.storedProcedureClassName = storedProcedureClassName;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isAutoDeployed() {
        return autoDeployed;
    }

    /**
     * Returns the held list itself; adding to it changes this driver.
     */
    public List<DataSourceDriverParameter> getParameters() {
        return parameters;
    }

    public List<DataSourceDriverURL> getDriverURLs() {
        return driverURLs;
    }

    public void setDriverURLs(List<DataSourceDriverURL> driverURLs) {
        this.driverURLs = driverURLs;
    }
}
