package com.pb.spectrum.platform.server.config.core.remote.impl.invoker;

import com.g1.dcg.server.spring.BeanInvoker;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.config.core.invoker.InvokerConfigurationManager;

/**
 * Bean invoker that delegates invocations to the invoker configuration manager on behalf of the
 * local server.
 * 
 */
public class RemoteInvoker implements BeanInvoker {

    private LocalServerProvider localServerConfigProvider;
    private InvokerConfigurationManager invokerConfigManager;

    /**
     * Set the local server configuration provider
     * 
     * @param configProvider
     *            local server configuration provider
     */
    public void setLocalServerConfigurationProvider(LocalServerProvider configProvider) {
        localServerConfigProvider = configProvider;
    }

    /**
     * Set the remote invoker configuration manager
     * 
     * @param configManager
     *            remote invoker configuration manager
     */
    public void setInvokerConfigurationManager(InvokerConfigurationManager configManager) {
        invokerConfigManager = configManager;
    }

    /* (non-Javadoc)
     * @see com.g1.dcg.server.spring.BeanInvoker#invoke(java.lang.String, java.lang.String,
     * java.lang.Object[])
     */
    @Override
    public Object invoke(String id, String method, Object... args) throws NoSuchMethodException,
            IllegalAccessException {
        // The local server id is looked up on every call, not cached, so each invocation goes out
        // under whatever server the provider reports at that moment. Both setters must have run
        // before the first invoke.
        return invokerConfigManager.invoke(localServerConfigProvider.getLocalServer().getId(), id,
                method, args);
    }
}
