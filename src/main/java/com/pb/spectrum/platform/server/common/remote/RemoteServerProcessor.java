package com.pb.spectrum.platform.server.common.remote;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

/**
 * Brings what a remote server offers into this server when the server is added, changed or removed.
 */
public interface RemoteServerProcessor {
    void processAddEntry(RemoteServerEntry entry) throws SpectrumException;

    void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry) throws SpectrumException;

    void processRemoveEntry(RemoteServerEntry entry) throws SpectrumException;
}
