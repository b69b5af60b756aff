package com.pb.spectrum.platform.server.config.api.system;

/**
 * A root directory of that name already exists.
 */
public class DuplicateRootDirectoryException extends LocalSystemConfigurationException {
    public DuplicateRootDirectoryException(String message) {
        super(message);
    }
}
