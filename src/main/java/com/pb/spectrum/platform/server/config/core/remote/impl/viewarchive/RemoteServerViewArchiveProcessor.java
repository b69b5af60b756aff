/*
 * Mirrors the view archives registered on a remote server into the local view archive
 * configuration manager. Adding an entry asks the remote server's
 * ViewArchiveConfigurationProvider, created from that entry, for its registrations and registers a
 * copy of each, tagged with that remote server. Removing an entry unregisters everything held for
 * that server. Updating is a removal of the old entry followed by an addition of the new one.
 */
package com.pb.spectrum.platform.server.config.core.remote.impl.viewarchive;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.config.api.viewarchive.ViewArchiveConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.viewarchive.ViewArchiveRegistration;
import com.pb.spectrum.platform.server.config.core.viewarchive.ViewArchiveConfigurationManager;

/**
 * Processor used by {@link RemoteServerConfigurationManager} for view archive discovery and registration
 * 
 */
public class RemoteServerViewArchiveProcessor implements RemoteServerProcessor {

    private ViewArchiveConfigurationManager viewArchiveConfigManager;

    /**
     * Set the viewarchive configuration manager
     * 
     * @param configManager
     *            viewarchive configuration manager
     */
    public void setViewArchiveConfigurationManager(ViewArchiveConfigurationManager configManager) {
        viewArchiveConfigManager = configManager;
    }

    /* (non-Javadoc)
     * @see
     * com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor#processAddEntry(com.pb.spectrum
     * .platform.server.common.remote.RemoteServerEntry)
     */
    @Override
    public void processAddEntry(RemoteServerEntry entry) throws SpectrumException {       
        ViewArchiveConfigurationProvider remoteConfigProvider = entry.createService(ViewArchiveConfigurationProvider.class);
        for (ViewArchiveRegistration registration : remoteConfigProvider.getRegisteredViewArchives()) {
            // The server tag is set on the copy, so the registration object returned by the
            // provider is not altered.
            ViewArchiveRegistration copy = new ViewArchiveRegistration(registration);
            // Tagging with the remote server is what lets processRemoveEntry find these
            // registrations again through unregisterAll.
            copy.setServer(entry.getRemoteServer());     
            viewArchiveConfigManager.register(copy);
        }
    }

    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor#processUpdateEntry(com
     * .pb.spectrum.platform.server.common.remote.RemoteServerEntry,
     * com.pb.spectrum.platform.server.common.remote.RemoteServerEntry)
     */
    @Override
    public void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry)
            throws SpectrumException {
        // Removal runs first so that archives no longer offered by the new entry do not linger. If
        // processAddEntry then fails, the old registrations are already gone.
        processRemoveEntry(currentEntry);
        processAddEntry(newEntry);
    }

    /* (non-Javadoc)
     * @see
     * com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor#processRemoveEntry(com.pb.
     * spectrum.platform.server.common.remote.RemoteServerEntry)
     */
    @Override
    public void processRemoveEntry(RemoteServerEntry entry) throws SpectrumException {
        viewArchiveConfigManager.unregisterAll(entry.getRemoteServer());
    }
}
