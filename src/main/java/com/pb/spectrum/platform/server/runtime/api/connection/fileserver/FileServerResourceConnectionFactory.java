package com.pb.spectrum.platform.server.runtime.api.connection.fileserver;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;

/**
 * The connection factory of a file server; its class name is the type key of file server
 * connections.
 */
public interface FileServerResourceConnectionFactory extends ResourceConnectionFactory {
}
