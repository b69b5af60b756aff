/*
 * Describes a JDBC driver: its class names, its connection string template and parameters, its
 * read-only and auto-deployment flags, and the locations its classes come from. urls turns the
 * stored location strings into URL objects, and setClassLoader takes such a list to build the
 * loader.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * A JDBC driver: its class, the connection string template with its parameters, and the
 * locations its classes are loaded from.
 */
public class DataSourceDriver implements Serializable {

    private String id;
    private String name;
    private String jdbcDriverClassName;
    private String connectionStringTemplate;
    private String storedProcedureClassName;
    private String autoDeployedName;
    private boolean readOnly;
    private boolean autoDeployed;
    /**
     * The full constructor replaces this list with the caller's list, which may be null. The
     * no-argument constructor keeps it empty.
     */
    private List<DataSourceDriverParameter> parameters = new ArrayList<DataSourceDriverParameter>();
    private List<DataSourceDriverURL> driverURLs = new ArrayList<DataSourceDriverURL>();
    /**
     * Transient, so it is not serialized. A new or deserialized driver has a null loader until
     * setClassLoader is called.
     */
    private transient ClassLoader classLoader;

    public DataSourceDriver() {
    }

    /**
     * Leaves storedProcedureClassName, autoDeployedName, autoDeployed and driverURLs at their
     * defaults: null, null, false and an empty list.
     */
    public DataSourceDriver(String id, String name, String jdbcDriverClassName, String connectionStringTemplate,
            boolean readOnly, List<DataSourceDriverParameter> parameters) {
        this.id = id;
        this.name = name;
        this.jdbcDriverClassName = jdbcDriverClassName;
        this.connectionStringTemplate = connectionStringTemplate;
        this.readOnly = readOnly;
        this.parameters = parameters;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public void setJdbcDriverClassName(String jdbcDriverClassName) {
        this.jdbcDriverClassName = jdbcDriverClassName;
    }

    public String getConnectionStringTemplate() {
        return connectionStringTemplate;
    }

    public void setConnectionStringTemplate(String connectionStringTemplate) {
        this.connectionStringTemplate = connectionStringTemplate;
    }

    public String getStoredProcedureClassName() {
        return storedProcedureClassName;
    }

    public void setStoredProcedureClassName(String storedProcedureClassName) {
        this.storedProcedureClassName = storedProcedureClassName;
    }

    public String getAutoDeployedName() {
        return autoDeployedName;
    }

    public void setAutoDeployedName(String autoDeployedName) {
        this.autoDeployedName = autoDeployedName;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isAutoDeployed() {
        return autoDeployed;
    }

    public void setAutoDeployed(boolean autoDeployed) {
        this.autoDeployed = autoDeployed;
    }

    public List<DataSourceDriverParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<DataSourceDriverParameter> parameters) {
        this.parameters = parameters;
    }

    public List<DataSourceDriverURL> getDriverURLs() {
        return driverURLs;
    }

    public void setDriverURLs(List<DataSourceDriverURL> driverURLs) {
        this.driverURLs = driverURLs;
    }

    public List<URL> urls() throws MalformedURLException {
        List<URL> urls = new ArrayList<URL>();
        // Builds the URLs in driverURLs order, and an empty list gives an empty result. A location
        // that does not parse throws MalformedURLException, and no list is returned.
        for (DataSourceDriverURL driverURL : driverURLs) {
            urls.add(new URL(driverURL.getUrl()));
        }
        return urls;
    }

    /**
     * The driver classes are loaded from these locations, then from the server's own class path.
     */
    public void setClassLoader(List<URL> urls) {
        // Each call builds a new URLClassLoader from a copy of the list taken as an array, so
        // later edits to the list do not reach the loader. Its parent is the loader of
        // DataSourceDriver, which URLClassLoader asks before searching these URLs.
        classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), DataSourceDriver.class.getClassLoader());
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
