/*
 * A DataSourceConfigurationException carrying only a message; ReadOnlyAutoDeployedException
 * derives from it, so catching this type covers both.
 */
package com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;

public class ReadOnlyException extends DataSourceConfigurationException {

    public ReadOnlyException(String message) {
        super(message);
    }
}
