/*
 * Routes bean method calls to the right invoker by server id. Callers register a BeanInvoker per
 * server id, and invoke uses that local invoker when one is present. When none is registered,
 * invoke falls back to the injected InvokerRuntimeProvider, which the assignment shows is itself a
 * BeanInvoker.
 */
package com.pb.spectrum.platform.server.config.core.invoker.impl;

import com.g1.dcg.server.spring.BeanInvoker;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.core.invoker.InvokerConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.invoker.InvokerRuntimeProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=InvokerConfigurationManager")
public class InvokerConfigurationManagerImpl
    implements InvokerConfigurationManager
{
    private InvokerRuntimeProvider invokerRuntimeProvider;

    /**
     * Each single get, put or remove is synchronized, so registering, unregistering and invoking
     * can run on different threads. Registering a second invoker for the same server id replaces
     * the first.
     */
    private Map<String, BeanInvoker> invokers = Collections.synchronizedMap(new HashMap<>());

    public void setInvokerRuntimeProvider(InvokerRuntimeProvider runtimeProvider)
    {
        this.invokerRuntimeProvider = runtimeProvider;
    }

    /**
     * Reference to an invoker.
     *
     * @param server server definition object.
     * @param invoker invoker.
     */
    @Override
    @ManagedOperation
    public void registerInvoker(ServerDefinition server, BeanInvoker invoker)
    {
        // These checks run only with assertions enabled. Without them, a null server fails at
        // getId instead.
        assert server != null;
        assert invoker != null;
        invokers.put(server.getId(), invoker);
    }

    /**
     * Removes invoker for the server. Once that is called, no invoking should be using local reference to invoker.
     *
     * @param server server definition object.
     */
    @Override
    public void unregisterInvoker(ServerDefinition server)
    {
        assert server != null;
        invokers.remove(server.getId());
    }

    @Override
    public Object invoke(String serverId, String name, String method, Object... args)
        throws NoSuchMethodException, IllegalAccessException
    {
        // After unregisterInvoker, lookups for that id miss and fall through to the runtime
        // provider.
        BeanInvoker invoker = invokers.get(serverId);
        if(invoker == null)
        {
            invoker = invokerRuntimeProvider;
        }

        // Reached only when no local invoker is registered and no runtime provider was injected.
        if(invoker == null)
        {
            throw new IllegalArgumentException("No invoker found for server=" + serverId + ", name=" + name + ", " +
                                                   "method=" + method);
        }

        return invoker.invoke(name, method, args);
    }
}
