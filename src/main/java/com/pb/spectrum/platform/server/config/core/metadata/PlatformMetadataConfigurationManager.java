package com.pb.spectrum.platform.server.config.core.metadata;

import com.pb.spectrum.platform.server.config.api.metadata.PlatformMetadataConfigurationProvider;

/**
 * Manages the metadata persisters and the graph transitions they bring.
 */
public interface PlatformMetadataConfigurationManager extends PlatformMetadataConfigurationProvider {
}
