package com.pb.spectrum.platform.server.config.api.versioning;

/**
 * A stored version of a versioned entity (a dataflow or a process flow).
 */
public interface Version {
    /**
     * @return the id of the entity this is a version of (its name)
     */
    String getEntityId();
}
