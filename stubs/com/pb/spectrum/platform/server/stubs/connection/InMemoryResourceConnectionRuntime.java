// Stands in for the runtime's resource connection publisher (ResourceConnectionRuntimePublisher):
// it keeps the registered listeners and hands every change of a connection, or the removal of a
// connection type, to the listeners of that type key (their getType()), in the caller's thread.
package com.pb.spectrum.platform.server.stubs.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.runtime.api.connection.ResourceConnectionRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.connection.ResourceConnectionRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.connection.event.ResourceConnectionEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InMemoryResourceConnectionRuntime implements ResourceConnectionRuntimePublisher {
    private final CopyOnWriteArrayList<ResourceConnectionEventListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerListener(ResourceConnectionEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void unregisterListener(ResourceConnectionEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void updateConnection(ResourceConnectionDefinition definition) throws ResourceConnectionRuntimeException {
        for (ResourceConnectionEventListener listener : listeners(definition.getResourceConnectionType())) {
            listener.updateConnection(definition);
        }
    }

    @Override
    public void removeConnection(ResourceConnectionDefinition definition) throws ResourceConnectionRuntimeException {
        for (ResourceConnectionEventListener listener : listeners(definition.getResourceConnectionType())) {
            listener.removeConnection(definition);
        }
    }

    @Override
    public void removeConnectionType(ResourceConnectionType type) throws ResourceConnectionRuntimeException {
        for (ResourceConnectionEventListener listener : listeners(type)) {
            listener.removeConnectionType(type);
        }
    }

    private List<ResourceConnectionEventListener> listeners(ResourceConnectionType type) {
        List<ResourceConnectionEventListener> result = new CopyOnWriteArrayList<>();
        for (ResourceConnectionEventListener listener : listeners) {
            if (listener.getType().equals(type.getType())) {
                result.add(listener);
            }
        }
        return result;
    }
}
