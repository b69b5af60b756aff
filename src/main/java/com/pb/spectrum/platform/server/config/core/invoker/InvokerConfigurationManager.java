package com.pb.spectrum.platform.server.config.core.invoker;

import com.g1.dcg.server.spring.BeanInvoker;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.invoker.InvokerConfigurationProvider;

/**
 * Registrations are keyed by the server's id, so registering again for the same server replaces
 * the earlier invoker. invoke prefers that in-VM invoker and uses the InvokerRuntimeProvider only
 * when none is registered for the id.
 */
public interface InvokerConfigurationManager
    extends InvokerConfigurationProvider
{
    /**
     * Register a reference to a bean's invoker.
     *
     * <p>
     *     This reference is used for local access (in-VM) when {@link #invoke(String, String, String, Object...)} is
     *     invoked.
     * </p>
     *
     * @param server server definition object.
     * @param invoker the invoker of the bean that is exposed.
     */
    void registerInvoker(ServerDefinition server, BeanInvoker invoker);

    /**
     * Unregisters the reference to the bean's invoker.
     *
     * @param server server definition object.
     */
    void unregisterInvoker(ServerDefinition server);

    /**
     * Call a method on a bean using BeanInvoker.
     * <p>
     * If no local reference to the bean is registered, the InvokerRuntimeProvider is used.
     *
     * @param serverId the server id.
     * @param name bean name (in spring context).
     * @param method method name to call.
     * @param args method arguments
     * @return value returned from the called method.
     */
    Object invoke(String serverId, String name, String method, Object... args)
        throws NoSuchMethodException, IllegalAccessException;

}
