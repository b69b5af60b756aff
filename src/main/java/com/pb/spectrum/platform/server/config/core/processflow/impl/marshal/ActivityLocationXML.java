package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

/**
 * Marks the activity location marshallers.
 */
public interface ActivityLocationXML {
}
