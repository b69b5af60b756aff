/*
 * Checked exception for data source configuration failures. Its constructors take a message, a
 * cause, or both, and pass them to Exception.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

public class DataSourceConfigurationException extends Exception {

    public DataSourceConfigurationException(String message) {
        super(message);
    }

    public DataSourceConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataSourceConfigurationException(Throwable cause) {
        super(cause);
    }
}
