/*
 * Base checked exception of the platform, built from a message, a cause, or both, all passed
 * straight to Exception.
 */
package com.pb.spectrum.platform.server.common.api;

/**
 * Base checked exception of the platform.
 */
public class SpectrumException extends Exception {
    public SpectrumException(String message) {
        super(message);
    }

    public SpectrumException(Throwable cause) {
        super(cause);
    }

    public SpectrumException(String message, Throwable cause) {
        super(message, cause);
    }
}
