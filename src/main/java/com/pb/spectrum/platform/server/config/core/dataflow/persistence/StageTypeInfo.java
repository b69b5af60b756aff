package com.pb.spectrum.platform.server.config.core.dataflow.persistence;

/**
 * A registered stage type, as handed to the metadata persisters.
 */
public class StageTypeInfo {
    private final String id;
    private final String name;

    public StageTypeInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
