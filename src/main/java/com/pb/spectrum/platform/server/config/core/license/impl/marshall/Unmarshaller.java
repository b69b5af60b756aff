package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import java.util.Map;

import org.dom4j.Node;

/**
 * Builds an object from one XML node; the context map carries state shared across unmarshallers.
 */
public interface Unmarshaller {
    
    /**
     * Unmarshall an object from the node provided
     * @param node a node
     * @param context a context map
     * @return Object
     * @throws LicenseConfigurationException if the object could not be unmarshalled from the node provided
     */
    public Object unmarshall(Node node, Map context) throws LicenseConfigurationException;
}
