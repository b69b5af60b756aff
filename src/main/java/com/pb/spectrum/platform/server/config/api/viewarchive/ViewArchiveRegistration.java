/*
 * Describes a view archive by name, version, URL and stage list, together with the server
 * definition that holds it. Every field is mutable through setters. The copy constructor assigns
 * the source's references, so a copy and its source share the same stages list, URL and server
 * objects.
 */
package com.pb.spectrum.platform.server.config.api.viewarchive;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;

import java.io.Serializable;
import java.net.URL;
import java.util.List;

/**
 * A view archive (the views of a product archive) and the server that has it.
 */
public class ViewArchiveRegistration implements Serializable {
    private String name;
    private String version;
    private URL url;
    private List<String> stages;
    private ServerDefinition server;

    /**
     * Leaves every field null for the setters to fill.
     */
    public ViewArchiveRegistration() {
    }

    /**
     * Shallow copy: adding a stage to one object's list shows in the other, because both point at
     * one list. A null registration throws NullPointerException.
     */
    public ViewArchiveRegistration(ViewArchiveRegistration registration) {
        this.name = registration.name;
        this.version = registration.version;
        this.url = registration.url;
        this.stages = registration.stages;
        this.server = registration.server;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public List<String> getStages() {
        return stages;
    }

    public void setStages(List<String> stages) {
        this.stages = stages;
    }

    public ServerDefinition getServer() {
        return server;
    }

    public void setServer(ServerDefinition server) {
        this.server = server;
    }
}
