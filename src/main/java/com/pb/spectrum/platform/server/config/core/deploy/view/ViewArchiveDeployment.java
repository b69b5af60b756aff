/*
 * Marks a deployed view archive; getMetadata returns this same object rather than a copy, and all
 * its fields are set once by the constructor.
 */
package com.pb.spectrum.platform.server.config.core.deploy.view;

import java.net.URL;
import java.util.Collection;

/**
 * A product archive with views, as deployed.
 */
public class ViewArchiveDeployment extends ViewArchiveMetadata {
    public ViewArchiveDeployment(String name, String version, URL url, Collection<String> stages) {
        super(name, version, url, stages);
    }

    public ViewArchiveMetadata getMetadata() {
        return this;
    }
}
