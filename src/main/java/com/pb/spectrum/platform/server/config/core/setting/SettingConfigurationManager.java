package com.pb.spectrum.platform.server.config.core.setting;

import java.util.List;

/**
 * Settings of the applications for the logged-in user.
 */
public interface SettingConfigurationManager {
    void set(String application, Setting setting);

    Setting get(String application, String key);

    List<Setting> get(String application);

    void remove(String application, String key);

    /**
     * Removes every setting of a user.
     */
    void remove(String userName);
}
