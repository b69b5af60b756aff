/*
 * A checked exception for file server configuration failures, built from either a message or a
 * wrapped cause.
 */
package com.pb.spectrum.platform.server.config.api.fileserver;

public class FileServerConfigurationException extends Exception {

    public FileServerConfigurationException(String message) {
        super(message);
    }

    public FileServerConfigurationException(Throwable cause) {
        super(cause);
    }
}
