/*
 * Holds two integer settings for the socket gateway, the maximum thread pool size and the server
 * socket backlog. Each getter and setter pair is exposed as a JMX attribute and marked with the
 * persistent and distributed annotations. The shown code keeps both values only in fields, and
 * start has an empty body.
 */
package com.pb.spectrum.platform.server.config.core.gateway.socket.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;
import com.pb.spectrum.platform.server.config.core.gateway.socket.SocketGatewayConfigurationManager;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=SocketGatewayConfigurationManager",
                 description = "Socket Gateway Configuration Manager")
@PersistentManager(persistName = "socketGatewayManager")
public class SocketGatewayConfigurationManagerImpl
    implements SocketGatewayConfigurationManager
{
    /**
     * Stays 0 until setMaximumPoolSize is called. The setter stores any int unchecked, including
     * zero or negative values.
     */
    private int maximumPoolSize;
    private int backlog;

    public void start()
    {
    }

    @PersistentAttribute
    @ManagedAttribute(description = "Maximum allowed number of threads")
    public int getMaximumPoolSize()
    {
        return maximumPoolSize;
    }

    /**
     * Sets the maximum allowed number of threads.
     */
    @DistributedMethod
    @PersistentAttribute
    @ManagedAttribute(description = "Maximum allowed number of threads")
    public void setMaximumPoolSize(int size)
    {
        maximumPoolSize = size;
    }

    @PersistentAttribute
    @ManagedAttribute(description = "ServerSocket backlog size (requires server restart)")
    public int getBacklog()
    {
        return backlog;
    }

    /**
     * Sets the ServerSocket backlog size.
     */
    @DistributedMethod
    @PersistentAttribute
    @ManagedAttribute(description = "ServerSocket backlog size (requires server restart)")
    public void setBacklog(int size)
    {
        // Stored as given with no range check. The attribute description says a new backlog needs
        // a server restart to take effect.
        backlog = size;
    }
}
