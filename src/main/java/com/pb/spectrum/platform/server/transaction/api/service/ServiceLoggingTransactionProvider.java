package com.pb.spectrum.platform.server.transaction.api.service;

import java.util.Date;

/**
 * The log of service requests.
 */
public interface ServiceLoggingTransactionProvider {
    /**
     * Removes the logged requests older than the date.
     */
    void clear(Date date);
}
