/*
 * Declares the one step that turns a file server into a connection factory; any failure to build
 * it surfaces as a ResourceConnectionException.
 */
package com.pb.spectrum.platform.server.runtime.api.connection.fileserver;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;

/**
 * Creates the runtime's connection factory of a file server.
 */
public interface FileServerResourceConnectionFactoryProvider {

    ResourceConnectionFactory createFactory(FileServer fileServer) throws ResourceConnectionException;
}
