package com.pb.spectrum.platform.server.config.core.processflow;

/**
 * A registered activity type, as handed to the metadata persisters.
 */
public class ActivityTypeInfo {
    private final String id;
    private final String name;

    public ActivityTypeInfo(String id, String name) {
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
