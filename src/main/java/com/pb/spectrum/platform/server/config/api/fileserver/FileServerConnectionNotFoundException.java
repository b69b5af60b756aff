/*
 * A subtype of the file server configuration exception, so catching the parent also catches a
 * missing-connection failure.
 */
package com.pb.spectrum.platform.server.config.api.fileserver;

public class FileServerConnectionNotFoundException extends FileServerConfigurationException {

    public FileServerConnectionNotFoundException(String message) {
        super(message);
    }

    public FileServerConnectionNotFoundException(Throwable cause) {
        super(cause);
    }
}
