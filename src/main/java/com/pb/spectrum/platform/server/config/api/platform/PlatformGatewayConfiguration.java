/*
 * Host and port pairs for the runtime and the transaction gateway, each settable on its own.
 */
package com.pb.spectrum.platform.server.config.api.platform;

import java.io.Serializable;

/**
 * Host and port of the runtime and of the transaction gateway.
 */
public class PlatformGatewayConfiguration implements Serializable {
    private String runtimeHost;
    /**
     * Ports are strings, so no numeric check or range applies here; a caller that needs a number
     * must parse it and handle bad text.
     */
    private String runtimePort;
    private String transactionHost;
    private String transactionPort;

    public String getRuntimeHost() {
        return runtimeHost;
    }

    public void setRuntimeHost(String runtimeHost) {
        this.runtimeHost = runtimeHost;
    }

    public String getRuntimePort() {
        return runtimePort;
    }

    public void setRuntimePort(String runtimePort) {
        this.runtimePort = runtimePort;
    }

    public String getTransactionHost() {
        return transactionHost;
    }

    public void setTransactionHost(String transactionHost) {
        this.transactionHost = transactionHost;
    }

    public String getTransactionPort() {
        return transactionPort;
    }

    public void setTransactionPort(String transactionPort) {
        this.transactionPort = transactionPort;
    }
}
