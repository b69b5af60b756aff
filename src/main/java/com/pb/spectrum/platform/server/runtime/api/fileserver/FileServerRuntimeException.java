/*
 * An unchecked exception for file server runtime failures, carrying either a message or a wrapped
 * cause.
 */
package com.pb.spectrum.platform.server.runtime.api.fileserver;

public class FileServerRuntimeException extends RuntimeException {

    public FileServerRuntimeException(String message) {
        super(message);
    }

    public FileServerRuntimeException(Throwable cause) {
        super(cause);
    }
}
