/*
 * Holds an activity type as a persisted node keyed by its name. getId and getName return the same
 * field, and the no-argument constructor leaves that name null.
 */
package com.pb.spectrum.platform.server.config.api.activity;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * A registered activity type, stored by name.
 */
@NodeEntity(name = "platform_Activity")
public class ActivityTypeDefinition implements Serializable {
    @Id
    private String name;

    public ActivityTypeDefinition() {
    }

    public ActivityTypeDefinition(String name) {
        this.name = name;
    }

    public String getId() {
        return name;
    }

    public String getName() {
        return name;
    }
}
