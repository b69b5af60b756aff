package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

/**
 * Takes the JDBC drivers that the driver deployer finds.
 */
public interface JdbcDataSourceConfigurationProvider {

    void deployDriver(DataSourceDriver driver);

    void undeployDriver(String name);
}
