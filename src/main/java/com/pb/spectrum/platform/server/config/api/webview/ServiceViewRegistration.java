package com.pb.spectrum.platform.server.config.api.webview;

import com.g1.dcg.stage.metadata.StageInterface;

import java.io.Serializable;
import java.util.List;

/**
 * What a client needs to show the form of a service: its name, its interface (options with their
 * legal values, ports) and the servers it runs on.
 */
public class ServiceViewRegistration implements Serializable {
    private final String serviceName;
    private final StageInterface stageInterface;
    private final List<RemoteServer> servers;

    public ServiceViewRegistration(String serviceName, StageInterface stageInterface, List<RemoteServer> servers) {
        this.serviceName = serviceName;
        this.stageInterface = stageInterface;
        this.servers = servers;
    }

    public String getServiceName() {
        return serviceName;
    }

    public StageInterface getStageInterface() {
        return stageInterface;
    }

    public List<RemoteServer> getServers() {
        return servers;
    }
}
