package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;

/**
 * A connection parameter a driver asks for besides its connection string template.
 */
public class DataSourceDriverParameter implements Serializable {

    private String name;
    private boolean masked;

    public DataSourceDriverParameter(String name, boolean masked) {
        this.name = name;
        this.masked = masked;
    }

    public String getName() {
        return name;
    }

    public boolean isMasked() {
        return masked;
    }
}
