/*
 * A persisted node for a deployed service, keyed by service name, holding the server it is routed
 * to and its default option values. Equality covers name, server and defaults, while
 * overwriteAttributes copies only the defaults from another instance.
 */
package com.pb.spectrum.platform.server.config.api.service;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A deployed service: its name, the server it is routed to and the default values of its options.
 */
@NodeEntity(name = "platform_ServiceConfiguration")
public class ServiceConfiguration implements Serializable {
    @Id
    private String name;
    private String serverId;
    /**
     * Starts empty. getOptionDefaults returns this map itself, so callers edit the defaults in
     * place.
     */
    private Map<String, String> optionDefaults = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public Map<String, String> getOptionDefaults() {
        return optionDefaults;
    }

    /**
     * Takes the configurable attributes (the option defaults) of the other service.
     */
    public void overwriteAttributes(ServiceConfiguration other) {
        // Replaces the map with a copy, so later changes to either object's defaults do not affect
        // the other. name and serverId stay unchanged.
        optionDefaults = new HashMap<>(other.optionDefaults);
    }

    /**
     * optionDefaults is mutable and takes part in equals and hashCode, so changing it while the
     * object sits in a hash set or map breaks lookups.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServiceConfiguration)) {
            return false;
        }
        ServiceConfiguration other = (ServiceConfiguration) o;
        return Objects.equals(name, other.name) && Objects.equals(serverId, other.serverId)
                && Objects.equals(optionDefaults, other.optionDefaults);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, serverId, optionDefaults);
    }

    @Override
    public String toString() {
        return "Service " + name + " on " + serverId;
    }
}
