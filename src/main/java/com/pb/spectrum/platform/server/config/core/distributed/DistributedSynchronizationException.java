package com.pb.spectrum.platform.server.config.core.distributed;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

/**
 *
 *         Exception thrown when an exception occurs during the synchronization of entities.
 */
public class DistributedSynchronizationException extends SpectrumException {
    /**
     * Constructor that takes in an exception to wrap
     *
     * @param cause to wrap
     */
    public DistributedSynchronizationException(Throwable cause) {
        super(cause);
    }

    /**
     * Message-only form for failures with no underlying cause, such as a missing bean or a method
     * that is not distributed.
     */
    public DistributedSynchronizationException(String msg) {
        super(msg);
    }

    public DistributedSynchronizationException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
