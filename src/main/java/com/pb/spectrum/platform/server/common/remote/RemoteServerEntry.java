package com.pb.spectrum.platform.server.common.remote;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

/**
 * The client side of one remote server: proxies to the beans that the server exports to its peers
 * at {@code http://<host>:<port>/remote/<simple name of the interface>}, with the host, port, user
 * and password of the server's definition.
 */
public class RemoteServerEntry {
    private final RemoteServer remoteServer;

    public RemoteServerEntry(RemoteServer remoteServer) {
        this.remoteServer = remoteServer;
    }

    public RemoteServer getRemoteServer() {
        return remoteServer;
    }

    /** A proxy to the bean that the remote server exports under the interface; it connects on each call. */
    public <T> T createService(Class<T> serviceInterface) {
        HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
        factory.setServiceInterface(serviceInterface);
        factory.setServiceUrl("http://" + remoteServer.getHost() + ":" + remoteServer.getPort() + "/remote/"
            + serviceInterface.getSimpleName());
        final String credentials = Base64.getEncoder().encodeToString(
            (remoteServer.getUser() + ":" + remoteServer.getPassword()).getBytes(StandardCharsets.UTF_8));
        factory.setHttpInvokerRequestExecutor(new SimpleHttpInvokerRequestExecutor() {
            @Override
            protected void prepareConnection(HttpURLConnection connection, int contentLength) throws IOException {
                super.prepareConnection(connection, contentLength);
                connection.setRequestProperty("Authorization", "Basic " + credentials);
            }
        });
        factory.afterPropertiesSet();
        return serviceInterface.cast(factory.getObject());
    }
}
