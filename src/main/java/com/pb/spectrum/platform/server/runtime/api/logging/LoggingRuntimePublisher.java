package com.pb.spectrum.platform.server.runtime.api.logging;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;

/**
 * Hands a changed logger level to the runtime; a null level clears it.
 */
public interface LoggingRuntimePublisher {
    void changeLoggingConfiguration(LoggingConfiguration config) throws LoggingRuntimeException;
}
