/*
 * Holds one root directory as a stored node entity made of an id, a display name and a path. No
 * method here sets the id, so a new instance keeps a null id until the @Id field is filled from
 * outside this class.
 */
package com.pb.spectrum.platform.server.config.api.system;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * A named absolute path where the server roots file browsing.
 */
@NodeEntity(name = "RootDirectory")
public class RootDirectory implements Serializable {
    @Id
    private String id;
    private String name;
    private String path;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        // Null fields print as the text "null", e.g. a fresh instance gives "RootDirectory
        // [id=null, name=null, path=null]".
        return "RootDirectory [id=" + id + ", name=" + name + ", path=" + path + "]";
    }
}
