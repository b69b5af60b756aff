/*
 * A named file server connection whose URL text is checked for well-formedness when it is built
 * through the argument constructors; the id may stay null.
 */
package com.pb.spectrum.platform.server.config.api.fileserver;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A named connection to a file server, given by its URL.
 */
public class FileServerConnection implements Serializable {

    private String id;
    private String name;
    private String url;

    public FileServerConnection() {
    }

    public FileServerConnection(String name, String url) throws MalformedURLException {
        // Delegates with a null id, for a connection that has none yet.
        this(null, name, url);
    }

    public FileServerConnection(String id, String name, String url) throws MalformedURLException {
        // The parsed URL is discarded, so this only validates: a malformed string throws
        // MalformedURLException before any field is set.
        new URL(url);
        this.id = id;
        this.name = name;
        this.url = url;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
