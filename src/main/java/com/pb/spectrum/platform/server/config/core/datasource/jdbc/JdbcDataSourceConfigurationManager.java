/*
 * Manages stored JDBC data source connections and drivers. It extends the read-side configuration
 * provider with create, update and delete operations, and also receives resource connection
 * events. Every mutating method reports failures as DataSourceConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.datasource.jdbc;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.connection.event.ResourceConnectionEventListener;

import java.util.List;

public interface JdbcDataSourceConfigurationManager extends JdbcDataSourceConfigurationProvider, ResourceConnectionEventListener {

    /**
     * Resource-type name under which JDBC connections are classified for access control.
     */
    String JDBC_CONNECTION_ACL_TYPE = "Resource Connection.Data Source";

    // data source connection methods
    public void createConnection( DataSourceConnection connection ) throws DataSourceConfigurationException;
    /**
     * Connections are deleted by key string, while create and update take the full connection
     * object.
     */
    public void deleteConnection( String key ) throws DataSourceConfigurationException;
    public void updateConnection( DataSourceConnection connection ) throws DataSourceConfigurationException;

    // data source driver methods
    public void createDriver( DataSourceDriver driver ) throws DataSourceConfigurationException;
    public void deleteDriver( String key ) throws DataSourceConfigurationException;
    public void updateDriver( DataSourceDriver driver ) throws DataSourceConfigurationException;
    /**
     * Looks up the connections that use the named driver, for example to check a driver before
     * deleting or changing it.
     */
    public List<DataSourceConnection> findConnectionsForDriver( String name ) throws DataSourceConfigurationException;
    
    public List<DataSourceDriver> listDataSourceDrivers();
}
