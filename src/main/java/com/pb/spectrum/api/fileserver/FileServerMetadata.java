package com.pb.spectrum.api.fileserver;

/**
 * Where a named file server is: the URL that an "esfile://name/..." URL stands for.
 */
public interface FileServerMetadata {

    String getUrl();
}
