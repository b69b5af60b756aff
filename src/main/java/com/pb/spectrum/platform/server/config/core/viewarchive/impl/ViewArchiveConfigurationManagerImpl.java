/*
 * Holds view archive registrations in one in-memory list, with every method synchronized on this
 * instance. Registrations are matched by name together with server id, so register replaces an
 * existing entry instead of adding a second one. getRegisteredViewArchives hands out only
 * LocalViewArchiveRegistration entries.
 */
package com.pb.spectrum.platform.server.config.core.viewarchive.impl;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.viewarchive.LocalViewArchiveRegistration;
import com.pb.spectrum.platform.server.config.api.viewarchive.ViewArchiveRegistration;
import com.pb.spectrum.platform.server.config.core.viewarchive.ViewArchiveConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Keeps the view archives by name and server; one of a name per server.
 */
public class ViewArchiveConfigurationManagerImpl implements ViewArchiveConfigurationManager {
    private final List<ViewArchiveRegistration> registrations = new ArrayList<>();

    @Override
    public synchronized void register(ViewArchiveRegistration registration) {
        // Removing first keeps at most one entry per name and server; registering "a" for one
        // server twice leaves only the newer registration.
        unregister(registration);
        registrations.add(registration);
    }

    @Override
    public synchronized void unregister(ViewArchiveRegistration registration) {
        // Calls getName on each stored registration, so stored names must not be null.
        registrations.removeIf(r -> r.getName().equals(registration.getName())
            && Objects.equals(serverId(r.getServer()), serverId(registration.getServer())));
    }

    @Override
    public synchronized void unregisterAll(ServerDefinition server) {
        // Passing null removes every registration whose server is null.
        registrations.removeIf(r -> Objects.equals(serverId(r.getServer()), serverId(server)));
    }

    /** Only this server's own archives: those copied from remote servers are theirs to offer. */
    @Override
    public synchronized Collection<ViewArchiveRegistration> getRegisteredViewArchives() {
        // Returns a new list, so callers can iterate it outside the lock and cannot change the
        // held registrations.
        List<ViewArchiveRegistration> local = new ArrayList<>();
        for (ViewArchiveRegistration registration : registrations) {
            if (registration instanceof LocalViewArchiveRegistration) {
                local.add(registration);
            }
        }
        return local;
    }

    /**
     * A null server maps to a null id, which Objects.equals matches only against another null id.
     */
    private static String serverId(ServerDefinition server) {
        return server == null ? null : server.getId();
    }
}
