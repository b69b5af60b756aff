package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;

/**
 * A location (jar or folder) the driver classes are loaded from.
 */
public class DataSourceDriverURL implements Serializable {

    private String url;

    public DataSourceDriverURL(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
