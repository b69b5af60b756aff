package com.pb.spectrum.api.metadata.connection;

/**
 * Creates the runtime connections of one connection type; registered with the type.
 */
public interface ResourceConnectionFactory {
}
