/*
 * Keeps the invoker configuration manager's per-server registry in step with remote server
 * entries. When an entry is added or updated, a BeanInvoker service is created from that entry and
 * registered under its remote server. When an entry is removed, the invoker registered for that
 * server is dropped. The manager must be injected before any process method is called.
 */
package com.pb.spectrum.platform.server.config.core.remote.impl.invoker;

import com.g1.dcg.server.spring.BeanInvoker;
import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.config.core.invoker.InvokerConfigurationManager;

/**
 * Processor used by {@link RemoteServerConfigurationManager} for invoker discovery and creation
 * 
 */
public class RemoteServerInvokerProcessor implements RemoteServerProcessor {

    /**
     * Registry that receives the remote invokers; every process method dereferences it, so it must
     * be set first.
     */
    private InvokerConfigurationManager invokerConfigManager;

    /**
     * Set the invoker configuration manager
     * 
     * @param configManager
     *            invoker configuration manager
     */
    public void setInvokerConfigurationManager(InvokerConfigurationManager configManager) {
        invokerConfigManager = configManager;
    }

    /* (non-Javadoc)
     * @see
     * com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor#processAddEntry(com.pb.spectrum
     * .platform.server.common.remote.RemoteServerEntry)
     */
    @Override
    public void processAddEntry(RemoteServerEntry entry) throws SpectrumException {
        BeanInvoker remoteInvoker = entry.createService(BeanInvoker.class);
        // Registered under the entry's remote server, the same key that processRemoveEntry later
        // uses to unregister it.
        invokerConfigManager.registerInvoker(entry.getRemoteServer(), remoteInvoker);

    }

    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor#processUpdateEntry(com
     * .pb.spectrum.platform.server.common.remote.RemoteServerEntry,
     * com.pb.spectrum.platform.server.common.remote.RemoteServerEntry)
     */
    @Override
    public void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry)
            throws SpectrumException {
        // Only newEntry is read. currentEntry is ignored and nothing is unregistered first, so the
        // invoker created here is registered under the new entry's server.
        BeanInvoker remoteInvoker = newEntry.createService(BeanInvoker.class);
        invokerConfigManager.registerInvoker(newEntry.getRemoteServer(), remoteInvoker);
    }

    /* (non-Javadoc)
     * @see
     * com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor#processRemoveEntry(com.pb.
     * spectrum.platform.server.common.remote.RemoteServerEntry)
     */
    @Override
    public void processRemoveEntry(RemoteServerEntry entry) throws SpectrumException {
        // Unregisters by server alone; no invoker is created or looked up from the entry.
        invokerConfigManager.unregisterInvoker(entry.getRemoteServer());
    }
}
