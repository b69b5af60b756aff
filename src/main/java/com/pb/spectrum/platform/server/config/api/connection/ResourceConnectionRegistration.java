package com.pb.spectrum.platform.server.config.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;

import java.io.Serializable;
import java.util.List;

/**
 * A deployed connection type: its name, the key of its factory, the module archive that brings it,
 * the ACL type that guards it and the options its connections take. A type brought by a module
 * archive gets its factory when the archive's class loader is ready (initFactory).
 */
public class ResourceConnectionRegistration implements Serializable {
    private String connectionName;
    private String carConnectionName;
    private String securityType;
    private String connectionFactoryClass;
    private boolean internal;
    private List<PropertyMetadata> properties;
    private transient ResourceConnectionFactory factory;

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getCarConnectionName() {
        return carConnectionName;
    }

    public void setCarConnectionName(String carConnectionName) {
        this.carConnectionName = carConnectionName;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public String getConnectionFactoryClass() {
        return connectionFactoryClass;
    }

    public void setConnectionFactoryClass(String connectionFactoryClass) {
        this.connectionFactoryClass = connectionFactoryClass;
    }

    public boolean getInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public List<PropertyMetadata> getProperties() {
        return properties;
    }

    public void setProperties(List<PropertyMetadata> properties) {
        this.properties = properties;
    }

    public void setFactory(ResourceConnectionFactory factory) {
        this.factory = factory;
    }

    public boolean isInitialized() {
        return factory != null;
    }

    /**
     * Creates the factory from the factory class of the module archive's class loader; a factory
     * that was set already stays.
     */
    public void initFactory(ClassLoader loader) throws Exception {
        if (factory == null) {
            factory = (ResourceConnectionFactory) loader.loadClass(connectionFactoryClass).getConstructor().newInstance();
        }
    }

    public void resetFactory() {
        factory = null;
    }
}
