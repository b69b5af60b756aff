/*
 * Pairs a component's name and version with extra named attributes, kept in insertion order.
 */
package com.g1.dcg.component;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The version of one named component, with further attributes in the order they were added.
 */
public class VersionInfo implements Serializable {
    private final String name;
    private final String version;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public VersionInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public void addAttribute(String name, String value) {
        // Putting an existing name again replaces its value but keeps its first position.
        attributes.put(name, value);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the live map, so changes made by the caller alter this object.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }
}
