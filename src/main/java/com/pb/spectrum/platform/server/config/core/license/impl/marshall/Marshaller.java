/*
 * Contract for writing one object as XML beneath a given dom4j parent node.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import org.dom4j.Node;

public interface Marshaller {

    public void marshall(Object object, Node parent) throws LicenseMarshallException;
}
