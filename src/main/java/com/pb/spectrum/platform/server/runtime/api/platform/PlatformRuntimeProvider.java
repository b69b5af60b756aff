package com.pb.spectrum.platform.server.runtime.api.platform;

import com.pb.spectrum.platform.server.config.api.platform.VersionGroup;

/**
 * Information from the server's runtime.
 */
public interface PlatformRuntimeProvider {
    VersionGroup getVersionGroup();
}
