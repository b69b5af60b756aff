package com.pb.spectrum.platform.server.config.api.microflow;

/**
 * Settings read by the MicroFlow runner.
 */
public interface MicroFlowConfigurationProvider {
    double getMultiplier();

    boolean isFailJobOnMicroFlowException();
}
