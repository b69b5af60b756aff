/*
 * A licensed feature of a module, holding its id, display name, enabled flag and the modes it can
 * run in; License.getFeature finds one by id across all modules.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A feature of a module; only an enabled feature may be used.
 */
public class Feature implements Serializable {
    private String id;
    private String name;
    private boolean enabled;
    private String info;
    /**
     * Starts empty and grows only through addMode; getModes returns this list itself, so changes
     * made through it show up here.
     */
    private List<Mode> modes = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<Mode> getModes() {
        return modes;
    }

    public void addMode(Mode mode) {
        modes.add(mode);
    }
}
