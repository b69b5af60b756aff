package com.pb.spectrum.platform.server.common.remote;

/**
 * A server of the platform: this one or a remote one.
 */
public interface ServerDefinition {
    String getId();

    String getName();
}
