package com.pb.spectrum.platform.server.runtime.api.dataflow;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

/**
 * Tells the runtime about exposed, unexposed and deleted dataflows.
 */
public interface DataflowRuntimePublisher {
    /**
     * @param wasExposed whether a version of the dataflow was exposed before this one
     */
    void dataflowPublished(DataflowVersionDefinition dataflow, boolean wasExposed);

    void dataflowUnpublished(DataflowVersionDefinition dataflow);

    void dataflowDeleted(DataflowVersionDefinition dataflow);
}
