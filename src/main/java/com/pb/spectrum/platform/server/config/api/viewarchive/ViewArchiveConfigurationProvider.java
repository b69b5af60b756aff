package com.pb.spectrum.platform.server.config.api.viewarchive;

import java.util.Collection;

public interface ViewArchiveConfigurationProvider {
    /** The view archives installed on this server. */
    Collection<ViewArchiveRegistration> getRegisteredViewArchives();
}
