package com.pb.spectrum.api.setting;

import java.util.List;

/**
 * Per-user settings of the applications, by user name.
 */
public interface SettingManager {
    void persist(String userName, String application, String key, String value);

    void remove(String userName, String application, String key);

    Entry find(String userName, String application, String key);

    List<Entry> find(String userName, String application);

    /**
     * One setting: a key and its value.
     */
    interface Entry {
        String getKey();

        String getValue();
    }
}
