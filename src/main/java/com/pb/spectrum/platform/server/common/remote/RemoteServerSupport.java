/*
 * Tracks one RemoteServerEntry per server id in a concurrent map and passes each add, update,
 * refresh or remove to the configured processors in list order. The map is changed before the
 * processors run, so a processor that throws leaves the map already changed and the later
 * processors skipped. A refresh is handled as an update of a server with itself.
 */
package com.pb.spectrum.platform.server.common.remote;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps an entry per remote server and lets every processor act on each added, changed, refreshed
 * or removed server.
 */
public class RemoteServerSupport {
    private final Map<String, RemoteServerEntry> entries = new ConcurrentHashMap<>();
    /**
     * Empty until setProcessors runs; the given list is held as is.
     */
    private List<RemoteServerProcessor> processors = new ArrayList<>();

    public void setProcessors(List<RemoteServerProcessor> processors) {
        this.processors = processors;
    }

    public RemoteServerEntry getEntry(ServerDefinition server) {
        return entries.get(server.getId());
    }

    public void remoteServerAdded(RemoteServer server) throws SpectrumException {
        RemoteServerEntry entry = new RemoteServerEntry(server);
        entries.put(server.getId(), entry);
        for (RemoteServerProcessor processor : processors) {
            processor.processAddEntry(entry);
        }
    }

    public void remoteServerUpdated(RemoteServer current, RemoteServer updated) throws SpectrumException {
        RemoteServerEntry currentEntry = entries.remove(current.getId());
        // If the current id was never added, a new entry is built from current, so processors
        // still receive a non-null current entry.
        if (currentEntry == null) {
            currentEntry = new RemoteServerEntry(current);
        }
        RemoteServerEntry newEntry = new RemoteServerEntry(updated);
        // With a changed id, the old key was removed above and the new key is added here; with the
        // same id the new entry replaces the old.
        entries.put(updated.getId(), newEntry);
        for (RemoteServerProcessor processor : processors) {
            processor.processUpdateEntry(currentEntry, newEntry);
        }
    }

    public void remoteServerRefreshed(RemoteServer server) throws SpectrumException {
        // Processors then receive two distinct entries built from the same definition.
        remoteServerUpdated(server, server);
    }

    public void remoteServerRemoved(RemoteServer server) throws SpectrumException {
        RemoteServerEntry entry = entries.remove(server.getId());
        // A server never added still reaches processors through an entry built from the given
        // definition.
        if (entry == null) {
            entry = new RemoteServerEntry(server);
        }
        for (RemoteServerProcessor processor : processors) {
            processor.processRemoveEntry(entry);
        }
    }
}
