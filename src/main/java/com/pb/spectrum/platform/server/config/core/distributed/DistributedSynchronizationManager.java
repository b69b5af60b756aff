package com.pb.spectrum.platform.server.config.core.distributed;

/**
 *         Defines logic for propagating changes of entities in a distributed system.
 *
 */
public interface DistributedSynchronizationManager {
    /**
     * Invokes the synchronization logic
     *
     * @param event to synchronize
     * @throws DistributedSynchronizationException if an error occurs during synchronization
     */
    public void invoke(DistributedSynchronizationEvent event) throws DistributedSynchronizationException;
}
