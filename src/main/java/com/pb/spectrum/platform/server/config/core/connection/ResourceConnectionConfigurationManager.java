/*
 * Declares the operations on resource connection definitions: listener registration, create,
 * update, delete and lookup of definitions, and registration of connection types. Of its thirteen
 * methods, eight declare ResourceConnectionConfigurationException. The two listener methods,
 * listResourceConnectionDefinitionsType and registerResourceConnection declare none, so callers of
 * these need no checked handling.
 */
package com.pb.spectrum.platform.server.config.core.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.runtime.api.connection.event.ResourceConnectionEventListener;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Manages the resource connection definitions and the deployed connection types.
 */
public interface ResourceConnectionConfigurationManager {
    void registerListener(ResourceConnectionEventListener listener);

    void unregisterListener(ResourceConnectionEventListener listener);

    void createConnectionDefinition(ResourceConnectionDefinition resourceConnectionDefinition)
            throws ResourceConnectionConfigurationException;

    /**
     * Builds a connection from its parts (type, name, a boxed read-only flag and an options map)
     * rather than from a prepared definition.
     */
    void createConnection(ResourceConnectionType type, String connectionName, Boolean readOnly,
                          Map<String, Serializable> options) throws ResourceConnectionConfigurationException;

    /**
     * Both delete methods take a name plus a type given as text; they differ only in the method
     * name.
     */
    void deleteConnectionDefinitionTypeName(String name, String typeName) throws ResourceConnectionConfigurationException;

    void deleteConnectionDefinitionType(String name, String type) throws ResourceConnectionConfigurationException;

    void updateConnectionDefinition(ResourceConnectionDefinition resourceConnectionDefinition)
            throws ResourceConnectionConfigurationException;

    ResourceConnectionDefinition getResourceConnectionDefinitionByName(ResourceConnectionType connectionType, String name)
            throws ResourceConnectionConfigurationException;

    /**
     * Same lookup as the overload above, with the connection type given as text instead of as a
     * ResourceConnectionType.
     */
    ResourceConnectionDefinition getResourceConnectionDefinitionByName(String connectionType, String name)
            throws ResourceConnectionConfigurationException;

    /**
     * Returns a plain list and declares no checked exception, unlike the single-definition
     * lookups.
     */
    List<ResourceConnectionDefinition> listResourceConnectionDefinitionsType(String type);

    void registerResourceConnection(ResourceConnectionRegistration configuration);

    /**
     * Takes only the connection type, which unregisterResourceConnection uses to pick what it
     * removes.
     */
    void unregisterResourceConnection(ResourceConnectionType connectionType) throws ResourceConnectionConfigurationException;
}
