/*
 * Reads and replaces the system-wide sort configuration and reports the bounds its cache sizes are
 * checked against.
 */
package com.pb.spectrum.platform.server.config.core.sort;

import com.g1.dcg.stage.sort.SortException;
import com.pb.spectrum.platform.server.config.api.sort.SortConfiguration;

/**
 * The system's sort settings and their bounds.
 */
public interface SortConfigurationManager
{
    SortConfiguration getSystemSortConfiguration();

    /**
     * Setting can fail with a SortException.
     */
    void setSystemSortConfiguration(SortConfiguration config) throws SortException;

    SortConfigurationBounds getSystemSortConfigurationBounds();
}
