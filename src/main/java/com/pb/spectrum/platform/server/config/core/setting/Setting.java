/*
 * Immutable key and value pair exposed as a SettingManager.Entry; toString shows both.
 */
package com.pb.spectrum.platform.server.config.core.setting;

import com.pb.spectrum.api.setting.SettingManager;

import java.io.Serializable;

/**
 * A setting of an application: a key and its value.
 */
public class Setting implements SettingManager.Entry, Serializable {
    /**
     * Both fields are final, so a Setting cannot change after it is constructed.
     */
    private final String key;
    private final String value;

    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Setting [key=" + key + ", value=" + value + "]";
    }
}
