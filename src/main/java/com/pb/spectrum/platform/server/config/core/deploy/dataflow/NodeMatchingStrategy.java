package com.pb.spectrum.platform.server.config.core.deploy.dataflow;

/**
 * Selects graph nodes; the node may be null.
 */
public interface NodeMatchingStrategy {

    boolean matches(Object node);
}
