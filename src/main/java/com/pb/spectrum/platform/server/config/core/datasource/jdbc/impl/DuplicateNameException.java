/*
 * Signals a data source configuration failure with a message only, so callers can catch this case
 * apart from other DataSourceConfigurationException cases.
 */
package com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;

public class DuplicateNameException extends DataSourceConfigurationException {

    public DuplicateNameException(String message) {
        super(message);
    }
}
