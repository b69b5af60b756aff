package com.pb.spectrum.platform.server.config.core.deploy.view;

import java.net.URL;
import java.util.Collection;

/**
 * What a product archive says of its views: its name, version, location and the stages it has
 * views for.
 */
public class ViewArchiveMetadata {
    private final String name;
    private final String version;
    private final URL url;
    private final Collection<String> stages;

    public ViewArchiveMetadata(String name, String version, URL url, Collection<String> stages) {
        this.name = name;
        this.version = version;
        this.url = url;
        this.stages = stages;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public URL getURL() {
        return url;
    }

    public Collection<String> getStages() {
        return stages;
    }

    @Override
    public String toString() {
        return name + " " + url;
    }
}
