package com.pb.spectrum.platform.server.config.api.monitors;

/**
 * The monitor switches, as the runtime reads them.
 */
public interface MonitorConfigurationProvider {
    /**
     * Drops an unexposed flow from the monitored flows.
     */
    void flowUnexposed(String flowName);
}
