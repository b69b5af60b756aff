/*
 * Mutable holder for a parsed license key, filled through setters and addAction. Actions keep
 * insertion order, which is the order LicenseKeyProcessor applies them. getActions returns the
 * live list, so changes made through it change the key.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.key;

import java.util.ArrayList;
import java.util.List;

/**
 * A license key as read from its XML: its header and the actions it applies to the license.
 */
public class LicenseKey {
    private String version;
    private String creationDate;
    /**
     * A primitive int, so it reads 0 when never set.
     */
    private int keyDuration;
    private String hostName;
    private String info;
    private final List<Action> actions = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public int getKeyDuration() {
        return keyDuration;
    }

    public void setKeyDuration(int keyDuration) {
        this.keyDuration = keyDuration;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void addAction(Action action) {
        actions.add(action);
    }
}
