/*
 * Declares how the runtime builds a connection factory from a JDBC driver definition, and reports
 * any failure to build one as a ResourceConnectionException.
 */
package com.pb.spectrum.platform.server.runtime.api.connection.jdbc;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;

/**
 * Creates the runtime's connection factory of a JDBC driver.
 */
public interface JdbcDataSourceResourceConnectionFactoryProvider {

    ResourceConnectionFactory createFactory(DataSourceDriver driver) throws ResourceConnectionException;
}
