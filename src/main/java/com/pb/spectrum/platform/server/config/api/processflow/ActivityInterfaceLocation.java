package com.pb.spectrum.platform.server.config.api.processflow;

import com.g1.dcg.activity.ActivityLocation;

import java.io.Serializable;

/**
 * An input or output of an activity in a process flow.
 */
public abstract class ActivityInterfaceLocation implements ActivityLocation, Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
