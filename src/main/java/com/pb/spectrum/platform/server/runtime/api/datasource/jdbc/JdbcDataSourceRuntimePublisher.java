package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;

/**
 * Applies the changes of JDBC drivers and connections to the runtime.
 */
public interface JdbcDataSourceRuntimePublisher {

    void publishDriver(DataSourceDriver driver);

    void unpublishDriver(String name, String jdbcDriverClassName);

    /** Closes and forgets the runtime's open connection of that name. */
    void removeConnection(DataSourceConnection connection);
}
