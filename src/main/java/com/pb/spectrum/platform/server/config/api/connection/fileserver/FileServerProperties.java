package com.pb.spectrum.platform.server.config.api.connection.fileserver;

import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;

/**
 * The options of file server connections.
 */
public class FileServerProperties {

    public static final PropertyMetadata URL = new PropertyMetadata("url", false);
}
