/*
 * Signals a remote-server configuration failure as a SpectrumException that carries only a
 * message.
 */
package com.pb.spectrum.platform.server.config.api.remote;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class RemoteServerConfigurationException extends SpectrumException {
    public RemoteServerConfigurationException(String message) {
        super(message);
    }
}
