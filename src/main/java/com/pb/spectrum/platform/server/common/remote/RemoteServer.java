/*
 * Holds the stored definition of a platform server: its id and name, the host and port to reach
 * it, the credentials used against it, and a flag that tells this server from a remote peer.
 */
package com.pb.spectrum.platform.server.common.remote;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * A server of the platform as stored: this one ("localhost", not remote) or a remote peer.
 */
@NodeEntity(name = "platform_RemoteServer")
public class RemoteServer implements ServerDefinition, Serializable {
    /**
     * The persistence key; RemoteServerSupport also keys its entries by this id.
     */
    @Id
    private String id;
    private String name;
    private String host;
    /**
     * Stays 0 until set; RemoteServerEntry puts host and port into the invoker URL.
     */
    private int port;
    /**
     * User and password become the Basic authorization header that RemoteServerEntry sends.
     */
    private String user;
    private String password;
    /**
     * A new instance counts as remote until setRemote(false) is called.
     */
    private boolean remote = true;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }
}
