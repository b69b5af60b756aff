/*
 * Tracks which named deployables of each type are placed on one agent runtime, which is fixed by
 * its identifier at construction. Callers add, remove and query items by name and type. Each call
 * wraps the pair in a new DeployableItem and delegates to a hash set, so the boolean results
 * follow Set semantics, and isEmpty reports whether any item remains.
 */
package com.pb.spectrum.platform.server.config.core.platform.impl;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.config.core.platform.DeployableType;

import java.util.HashSet;
import java.util.Set;

public class AgentRuntimeInstance {

    private AgentRuntimeIdentifier agentRuntimeIdentifier;

    private Set<DeployableItem> deployableItems = new HashSet<DeployableItem>();

    public AgentRuntimeInstance(AgentRuntimeIdentifier agentRuntimeIdentifier) {
        this.agentRuntimeIdentifier = agentRuntimeIdentifier;
    }

    public AgentRuntimeIdentifier getAgentRuntimeIdentifier() {
        return agentRuntimeIdentifier;
    }

    public boolean addDeployableItem(String name, DeployableType deployableType) {
        // A fresh item is built on every call, so remove and contains find a stored entry only
        // through DeployableItem's equals and hashCode, not by object identity.
        return deployableItems.add(new DeployableItem(name, deployableType));
    }

    public boolean removeDeployableItem(String name, DeployableType deployableType) {
        return deployableItems.remove(new DeployableItem(name, deployableType));
    }

    public boolean containsDeployableItem(String name, DeployableType deployableType) {
        return deployableItems.contains(new DeployableItem(name, deployableType));
    }

    public boolean isEmpty() {
        return deployableItems.isEmpty();
    }

    @Override
    public String toString() {
        return "AgentRuntimeInstance{" +
                "agentRuntimeIdentifier=" + agentRuntimeIdentifier +
                ", deployableItems=" + deployableItems +
                '}';
    }
}
