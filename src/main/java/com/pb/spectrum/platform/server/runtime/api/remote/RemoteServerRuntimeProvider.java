package com.pb.spectrum.platform.server.runtime.api.remote;

import com.pb.spectrum.platform.server.common.remote.RemoteServer;

public interface RemoteServerRuntimeProvider {
    /** True when the remote server answers. */
    boolean testRemoteServer(RemoteServer remoteServer);
}
