// Stand-in for the server runtime's side of the remote servers: a change of a remote server is
// handed back to this server's remote server manager (one server, no cluster fan-out); as the
// runtime's own work, a remote server that does not answer is logged, not reported to the caller.
// A connection test asks the remote server for its version through the bean invoker it exports;
// a definition that holds no account (this server's own) passes when that invoker answers at all.
package com.pb.spectrum.platform.server.stubs.remote;

import com.g1.dcg.server.spring.BeanInvoker;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.remote.RemoteServerRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.remote.RemoteServerRuntimePublisher;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public class RemoteServerRuntime implements RemoteServerRuntimePublisher, RemoteServerRuntimeProvider {
    private static final Log log = LogFactory.getLog(RemoteServerRuntime.class);

    private RemoteServerConfigurationManager remoteServerConfigurationManager;

    public void setRemoteServerConfigurationManager(RemoteServerConfigurationManager manager) {
        this.remoteServerConfigurationManager = manager;
    }

    @Override
    public boolean testRemoteServer(RemoteServer remoteServer) {
        try {
            if (StringUtils.isEmpty(remoteServer.getUser())) {
                ((HttpURLConnection) new URL("http://" + remoteServer.getHost() + ":" + remoteServer.getPort()
                    + "/remote/" + BeanInvoker.class.getSimpleName()).openConnection()).getResponseCode();
                return true;
            }
            new RemoteServerEntry(remoteServer).createService(BeanInvoker.class)
                .invoke("remoteServerConfigurationManager", "getServerVersion");
            return true;
        } catch (Exception e) {
            log.debug("Remote server " + remoteServer.getName() + " does not answer", e);
            return false;
        }
    }

    @Override
    public void remoteServerAdded(RemoteServer remoteServer) {
        try {
            remoteServerConfigurationManager.remoteServerAdded(remoteServer);
        } catch (Exception e) {
            log.warn("Remote server runtime: " + e);
        }
    }

    @Override
    public void remoteServerUpdated(RemoteServer existing, RemoteServer updated) {
        try {
            remoteServerConfigurationManager.remoteServerUpdated(existing, updated);
        } catch (Exception e) {
            log.warn("Remote server runtime: " + e);
        }
    }

    @Override
    public void remoteServerRemoved(RemoteServer remoteServer) {
        try {
            remoteServerConfigurationManager.remoteServerRemoved(remoteServer);
        } catch (Exception e) {
            log.warn("Remote server runtime: " + e);
        }
    }

    @Override
    public void remoteServerRefreshed(RemoteServer remoteServer) {
        try {
            remoteServerConfigurationManager.remoteServerRefreshed(remoteServer);
        } catch (Exception e) {
            log.warn("Remote server runtime: " + e);
        }
    }
}
