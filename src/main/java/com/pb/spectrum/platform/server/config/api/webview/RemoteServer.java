package com.pb.spectrum.platform.server.config.api.webview;

import java.io.Serializable;

/**
 * A server that a service view can run its service on.
 */
public class RemoteServer implements Serializable {
    private final String id;
    private final String name;

    public RemoteServer(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
