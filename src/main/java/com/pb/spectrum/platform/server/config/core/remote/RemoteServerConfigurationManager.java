package com.pb.spectrum.platform.server.config.core.remote;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;

/**
 * The remote servers (other servers of the platform) that this server works with, and this server
 * itself ("localhost").
 */
public interface RemoteServerConfigurationManager extends LocalServerProvider {
    RemoteServer addRemoteServer(RemoteServer remoteServer) throws SpectrumException;

    void updateRemoteServer(RemoteServer remoteServer) throws SpectrumException;

    void removeRemoteServer(String name) throws SpectrumException;

    void refreshRemoteServers() throws SpectrumException;

    void testRemoteServer(RemoteServer remoteServer) throws SpectrumException;

    void testRemoteServer(String remoteServerName) throws SpectrumException;

    RemoteServer getRemoteServerById(String id);

    String getServerVersion();

    /** Call backs of the runtime: bring a change of a remote server into the live connections. */
    void remoteServerAdded(RemoteServer remoteServer) throws SpectrumException;

    void remoteServerUpdated(RemoteServer existingRemoteServer, RemoteServer updatedRemoteServer) throws SpectrumException;

    void remoteServerRemoved(RemoteServer remoteServer) throws SpectrumException;

    void remoteServerRefreshed(RemoteServer remoteServer) throws SpectrumException;
}
