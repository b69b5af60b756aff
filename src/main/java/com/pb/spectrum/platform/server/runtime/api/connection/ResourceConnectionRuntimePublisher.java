/*
 * Pushes resource connection changes (update or remove of one connection, or removal of a whole
 * connection type) into the runtime, and keeps the set of event listeners to be told of them. Each
 * change method can fail with ResourceConnectionRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.runtime.api.connection.event.ResourceConnectionEventListener;

/**
 * Applies changes of resource connections to the runtime and tells the registered listeners.
 */
public interface ResourceConnectionRuntimePublisher {
    void registerListener(ResourceConnectionEventListener listener);

    void unregisterListener(ResourceConnectionEventListener listener);

    void updateConnection(ResourceConnectionDefinition definition) throws ResourceConnectionRuntimeException;

    void removeConnection(ResourceConnectionDefinition definition) throws ResourceConnectionRuntimeException;

    /**
     * Acts on a whole connection type instead of a single definition.
     */
    void removeConnectionType(ResourceConnectionType type) throws ResourceConnectionRuntimeException;
}
