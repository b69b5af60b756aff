package com.pb.spectrum.platform.server.config.core.service;

import java.util.Date;

/**
 * Switches service request logging on and off, and clears the log.
 */
public interface ServiceLoggingConfigurationManager {
    void setEnabled(boolean enabled);

    boolean isEnabled();

    void clear(Date date);
}
