package com.pb.spectrum.platform.server.runtime.api.connection.event;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.runtime.api.connection.ResourceConnectionRuntimeException;

/**
 * Told of the changes of the connections whose type key (the factory class) is its getType().
 */
public interface ResourceConnectionEventListener {
    String getType();

    void updateConnection(ResourceConnectionDefinition definition) throws ResourceConnectionRuntimeException;

    void removeConnection(ResourceConnectionDefinition definition) throws ResourceConnectionRuntimeException;

    void removeConnectionType(ResourceConnectionType type) throws ResourceConnectionRuntimeException;
}
