/*
 * Declares how the server's logger settings are read by log name and replaced with an updated
 * configuration, which may fail with LoggingConfigurationException, and where the event log path
 * is found.
 */
package com.pb.spectrum.platform.server.config.core.logging;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationException;

/**
 * The stored logger levels of the server.
 */
public interface LoggingConfigurationManager {
    LoggingConfiguration getLoggingConfiguration(String logName);

    void updateLoggingConfiguration(LoggingConfiguration config) throws LoggingConfigurationException;

    String getEventLogPath();
}
