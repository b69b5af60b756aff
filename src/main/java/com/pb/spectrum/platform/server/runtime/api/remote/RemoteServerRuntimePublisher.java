package com.pb.spectrum.platform.server.runtime.api.remote;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;

/**
 * Tells the runtime of every server of the cluster of a change of a remote server.
 */
public interface RemoteServerRuntimePublisher {
    void remoteServerAdded(RemoteServer remoteServer) throws SpectrumException;

    void remoteServerUpdated(RemoteServer existingRemoteServer, RemoteServer updatedRemoteServer) throws SpectrumException;

    void remoteServerRemoved(RemoteServer remoteServer) throws SpectrumException;

    void remoteServerRefreshed(RemoteServer remoteServer) throws SpectrumException;
}
