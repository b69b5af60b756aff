/*
 * Holds one configured connection: a fixed id and read-only flag, a name that can be changed, its
 * connection type, and its options. The options are kept as a list of name/value pairs built from
 * the map given to the constructor.
 */
package com.pb.spectrum.platform.server.config.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A named connection of a connection type with its options.
 */
public class ResourceConnectionDefinition implements Serializable {
    private final String id;
    private String name;
    private final boolean readOnly;
    private ResourceConnectionType resourceConnectionType;
    private List<OptionValue> options = new ArrayList<>();

    public ResourceConnectionDefinition(String id, String name, Boolean readOnly, ResourceConnectionType type,
                                        Map<String, String> options) {
        this.id = id;
        this.name = name;
        // Boolean.TRUE.equals turns a null readOnly into false instead of failing on unboxing.
        this.readOnly = Boolean.TRUE.equals(readOnly);
        this.resourceConnectionType = type;
        // A null map leaves the option list empty. Otherwise the pairs follow the map's iteration
        // order, so a HashMap gives no fixed order.
        if (options != null) {
            options.forEach((k, v) -> this.options.add(new OptionValue(k, v)));
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public ResourceConnectionType getResourceConnectionType() {
        return resourceConnectionType;
    }

    public void setResourceConnectionType(ResourceConnectionType resourceConnectionType) {
        this.resourceConnectionType = resourceConnectionType;
    }

    public List<OptionValue> getOptions() {
        return options;
    }

    /**
     * Stores the caller's list reference itself, so later changes through either reference show up
     * in getOptions.
     */
    public void setOptions(List<OptionValue> options) {
        this.options = options;
    }

    /**
     * One option of a connection.
     */
    public static class OptionValue implements Serializable {
        private final String name;
        private final String value;

        public OptionValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
