/*
 * Identifies a connection type by its factory key and connection name. Both fields are final, and
 * equality and hashing use both, so instances can serve as map or set keys.
 */
package com.pb.spectrum.api.metadata.connection;

import java.io.Serializable;
import java.util.Objects;

/**
 * A connection type: the key of its connection factory and the name of the connection.
 */
public class ResourceConnectionType implements Serializable {
    private final String type;
    private final String name;

    public ResourceConnectionType(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResourceConnectionType)) {
            return false;
        }
        ResourceConnectionType other = (ResourceConnectionType) o;
        // Null fields are allowed: two types whose fields are both null compare equal.
        return Objects.equals(type, other.type) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }
}
