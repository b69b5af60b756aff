/*
 * Represents a failure while configuring root directories, built either from a message or from a
 * wrapped cause, both passed straight to SpectrumException.
 */
package com.pb.spectrum.platform.server.config.api.system;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

/**
 * A failure while configuring the server's root directories.
 */
public class LocalSystemConfigurationException extends SpectrumException {
    public LocalSystemConfigurationException(String message) {
        super(message);
    }

    public LocalSystemConfigurationException(Throwable cause) {
        super(cause);
    }
}
