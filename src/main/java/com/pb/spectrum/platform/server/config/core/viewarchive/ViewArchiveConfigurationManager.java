package com.pb.spectrum.platform.server.config.core.viewarchive;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.viewarchive.ViewArchiveConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.viewarchive.ViewArchiveRegistration;

/**
 * The registry of the view archives of this server and of its remote servers.
 */
public interface ViewArchiveConfigurationManager extends ViewArchiveConfigurationProvider {
    void register(ViewArchiveRegistration registration);

    void unregister(ViewArchiveRegistration registration);

    void unregisterAll(ServerDefinition server);
}
