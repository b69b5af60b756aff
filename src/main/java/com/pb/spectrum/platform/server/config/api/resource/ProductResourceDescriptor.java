/*
 * An immutable value that pairs a DB resource name with the id of the server holding it.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.Objects;

/**
 * A DB resource by name and the server that has it.
 */
public class ProductResourceDescriptor implements Serializable {
    private final String name;
    private final String remoteServerId;

    public ProductResourceDescriptor(String name, String remoteServerId) {
        this.name = name;
        this.remoteServerId = remoteServerId;
    }

    public String getName() {
        return name;
    }

    public String getRemoteServerId() {
        return remoteServerId;
    }

    /**
     * Two descriptors are equal only when both name and remoteServerId match, with null matching
     * null. So the same name on two servers gives two distinct descriptors. hashCode uses the same
     * two fields, which keeps descriptors consistent as hash-set keys.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProductResourceDescriptor)) {
            return false;
        }
        ProductResourceDescriptor other = (ProductResourceDescriptor) o;
        return Objects.equals(name, other.name) && Objects.equals(remoteServerId, other.remoteServerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, remoteServerId);
    }
}
