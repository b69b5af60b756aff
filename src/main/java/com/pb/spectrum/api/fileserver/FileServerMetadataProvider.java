package com.pb.spectrum.api.fileserver;

/**
 * Knows the file servers by name.
 */
public interface FileServerMetadataProvider {

    /** @return the server's metadata, or null for an unknown name */
    FileServerMetadata getFileServerMetadata(String name);
}
