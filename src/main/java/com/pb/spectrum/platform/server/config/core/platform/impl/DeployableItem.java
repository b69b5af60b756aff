/*
 * Value object for an item placed on an agent runtime, with an immutable name and type. equals and
 * hashCode are both built from that pair, so equal items hash alike and can be kept in sets or
 * used as map keys.
 */
package com.pb.spectrum.platform.server.config.core.platform.impl;

import com.pb.spectrum.platform.server.config.core.platform.DeployableType;

import java.util.Objects;

/**
 * An item placed on an agent runtime; equal by name and type.
 */
public class DeployableItem {
    private final String name;
    private final DeployableType deployableType;

    public DeployableItem(String name, DeployableType deployableType) {
        this.name = name;
        this.deployableType = deployableType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeployableItem)) {
            return false;
        }
        DeployableItem other = (DeployableItem) o;
        // Enum constants are singletons, so == is enough for the type; the name compares
        // null-safely.
        return Objects.equals(name, other.name) && deployableType == other.deployableType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, deployableType);
    }

    @Override
    public String toString() {
        return "DeployableItem{name=" + name + ", deployableType=" + deployableType + '}';
    }
}
