package com.pb.spectrum.platform.server.config.api.stage;

import java.io.Serializable;

/**
 * The schema of the data that reports read: the database it lives in.
 */
public class DataSchema implements Serializable {
    private final String database;

    public DataSchema(String database) {
        this.database = database;
    }

    public String getDatabase() {
        return database;
    }
}
