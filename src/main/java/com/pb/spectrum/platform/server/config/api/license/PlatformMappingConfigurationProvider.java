package com.pb.spectrum.platform.server.config.api.license;

/**
 * Gives the mapping of operating systems to the license's platform names.
 */
public interface PlatformMappingConfigurationProvider {
    PlatformMapping getPlatformMapping();
}
