/*
 * Stored entity that ties a key and value to one user id and one application. Only the value can
 * change after construction.
 */
package com.pb.spectrum.platform.server.config.core.setting.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * The stored form of a setting of one user and application.
 */
@NodeEntity(name = "PersistentSetting")
public class PersistentSetting implements Serializable {
    /**
     * The constructor leaves id unset, and this class has no setter for it.
     */
    @Id
    private String id;
    private String userId;
    private String application;
    private String key;
    private String value;

    public PersistentSetting(String userId, String application, String key, String value) {
        this.userId = userId;
        this.application = application;
        this.key = key;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * value is the only field with a setter, so an existing entry can be updated in place.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
