package com.pb.spectrum.platform.server.config.api.fileserver;

/**
 * The file server configuration as the server's other parts read it.
 */
public interface FileServerConfigurationProvider {
}
