package com.pb.spectrum.platform.server.config.api.platform;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;

/**
 * Platform information used by other managers.
 */
public interface PlatformConfigurationProvider {
    AgentRuntimeIdentifier getAgentRuntimeIdentifier();
}
