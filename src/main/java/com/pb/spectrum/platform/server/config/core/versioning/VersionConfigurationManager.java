package com.pb.spectrum.platform.server.config.core.versioning;

/**
 * Versions of versioned entities.
 */
public interface VersionConfigurationManager {
}
