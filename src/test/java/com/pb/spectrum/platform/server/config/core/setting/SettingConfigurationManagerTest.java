/*
 * Checks the per-user settings kept by SettingConfigurationManagerImpl. The set, get and remove
 * calls without a user act on the logged-in admin, while find, persist and the three-argument
 * remove name the user explicitly. Setting a key a second time replaces its value, and removing a
 * user clears all of that user's settings.
 */
package com.pb.spectrum.platform.server.config.core.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.setting.impl.SettingConfigurationManagerImpl;

import org.junit.Test;

public class SettingConfigurationManagerTest extends ServerTestSupport {
    @Test
    public void keepsTheSettingsOfEachUser() throws Exception {
        loginAsAdmin();
        SettingConfigurationManagerImpl settings =
                bean("settingConfigurationManager", SettingConfigurationManagerImpl.class);
        // The second set of color replaces the first, so viewer ends with two settings: color=blue
        // and size=10.
        settings.set("viewer", new Setting("color", "red"));
        settings.set("viewer", new Setting("color", "blue"));
        settings.set("viewer", new Setting("size", "10"));
        assertEquals("blue", settings.get("viewer", "color").getValue());
        assertEquals(2, settings.get("viewer").size());
        settings.remove("viewer", "color");
        assertNull(settings.get("viewer", "color"));
        // find for admin sees a setting made without naming a user, showing those calls use the
        // logged-in admin.
        assertEquals("10", settings.find("admin", "viewer", "size").getValue());

        settings.persist("settingsUser", "viewer", "zoom", "2");
        assertEquals(1, settings.find("settingsUser", "viewer").size());
        settings.remove("settingsUser", "viewer", "zoom");
        assertNull(settings.find("settingsUser", "viewer", "zoom"));

        // The one-argument remove drops every setting of admin, so admin's viewer group becomes
        // empty.
        settings.remove("admin");
        assertTrue(settings.get("viewer").isEmpty());
    }
}
