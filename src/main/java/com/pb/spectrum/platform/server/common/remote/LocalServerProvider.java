package com.pb.spectrum.platform.server.common.remote;

/**
 * Knows the definition of this server.
 */
public interface LocalServerProvider {
    ServerDefinition getLocalServer();
}
